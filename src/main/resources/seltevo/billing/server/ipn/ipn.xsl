<?xml version="1.0" encoding="UTF-8"?>
<!-- Web cabinet pages of the ipn module (ShowStat, GateControl, GateRuleControl, DispatchTrafficIpn) and the traffic dispatch mail. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="/data">
		<html>
			<head/>
			<body>
				<xsl:if test="@error != ''"><p class="error"><xsl:value-of select="@error"/></p></xsl:if>
				<xsl:choose>
					<xsl:when test="@action = 'ShowStat'"><xsl:call-template name="stat"/></xsl:when>
					<xsl:when test="@action = 'GateControl'"><xsl:call-template name="gate"/></xsl:when>
					<xsl:when test="@action = 'GateRuleControl'"><xsl:call-template name="rules"/></xsl:when>
					<xsl:when test="@action = 'DispatchTrafficIpn'"><xsl:call-template name="dispatch"/></xsl:when>
					<xsl:otherwise><xsl:call-template name="traffic"/></xsl:otherwise>
				</xsl:choose>
			</body>
		</html>
	</xsl:template>

	<xsl:template name="hidden">
		<input type="hidden" name="module" value="{/data/@module}"/>
		<input type="hidden" name="action" value="{/data/@action}"/>
		<input type="hidden" name="mid" value="{/data/@mid}"/>
		<input type="hidden" name="cid" value="{/data/@cid}"/>
	</xsl:template>

	<!-- IP statistics -->
	<xsl:template name="stat">
		<h3>IP-статистика</h3>
		<form method="get" action="webexecuter">
			<xsl:call-template name="hidden"/>
			День <input type="text" name="day" size="2" value="{date/@day}"/>
			Месяц <input type="text" name="month" size="2" value="{date/@month}"/>
			Год <select name="year">
				<xsl:for-each select="date/year">
					<option value="{@value}"><xsl:if test="@value = /data/date/@year"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@value"/></option>
				</xsl:for-each>
			</select>
			Единицы <select name="unit">
				<option value="1">байт</option>
				<option value="1024"><xsl:if test="unit/@unit = '1024'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Кб</option>
				<option value="1048576"><xsl:if test="unit/@unit = '1048576'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Мб</option>
			</select>
			<p>Услуги:
				<xsl:for-each select="services/service">
					<label><input type="checkbox" name="services" value="{@value}"><xsl:if test="@selected = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input><xsl:value-of select="@title"/></label>
				</xsl:for-each>
			</p>
			<p>Адреса:
				<xsl:for-each select="addreses/address">
					<label><input type="checkbox" name="addreses" value="{@value}"><xsl:if test="@selected = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input><xsl:value-of select="@title"/></label>
				</xsl:for-each>
			</p>
			<input type="submit" value="Показать"/>
		</form>
		<table border="1">
			<tr><th>Период</th><th>Трафик</th></tr>
			<xsl:for-each select="stat/item">
				<xsl:variable name="id" select="@id"/>
				<tr><td><xsl:value-of select="/data/labels/label[@id = $id]/@text"/></td><td class="value"><xsl:value-of select="floor(@value div /data/unit/@unit)"/></td></tr>
			</xsl:for-each>
			<tr><th>Всего</th><th class="all"><xsl:value-of select="floor(stat/@all div unit/@unit)"/></th></tr>
		</table>
		<h4>Детализация</h4>
		<xsl:if test="createDetail/@created = '1'"><p class="created">Задание на детализацию создано</p></xsl:if>
		<form method="get" action="webexecuter">
			<xsl:call-template name="hidden"/>
			<input type="hidden" name="createDetail" value="1"/>
			<input type="hidden" name="day" value="{date/@day}"/>
			<input type="hidden" name="month" value="{date/@month}"/>
			<input type="hidden" name="year" value="{date/@year}"/>
			Адреса <select name="address_id">
				<xsl:for-each select="addreses/address"><option value="{@value}"><xsl:value-of select="@title"/></option></xsl:for-each>
			</select>
			Час <input type="text" name="hour" size="2"/>
			E-Mail <input type="text" name="mail"/>
			<input type="submit" value="Заказать"/>
		</form>
	</xsl:template>

	<!-- gate control -->
	<xsl:template name="gate">
		<h3>Управление шлюзом</h3>
		<p>Состояние: <span class="status"><xsl:choose>
			<xsl:when test="gate/@status = '0'">открыт</xsl:when>
			<xsl:when test="gate/@status = '1'">закрыт</xsl:when>
			<xsl:when test="gate/@status = '2'">заблокирован</xsl:when>
			<xsl:when test="gate/@status = '3'">удален</xsl:when>
			<xsl:otherwise>жесткая блокировка</xsl:otherwise>
		</xsl:choose></span></p>
		<xsl:if test="gate/@status = '0' or gate/@status = '1'">
			<form method="get" action="webexecuter">
				<xsl:call-template name="hidden"/>
				<input type="hidden" name="status" value="{1 - gate/@status}"/>
				<input type="submit">
					<xsl:attribute name="value"><xsl:choose><xsl:when test="gate/@status = '0'">Закрыть</xsl:when><xsl:otherwise>Открыть</xsl:otherwise></xsl:choose></xsl:attribute>
				</input>
			</form>
		</xsl:if>
		<table border="1">
			<tr><th>Время</th><th>Состояние</th><th>Комментарий</th></tr>
			<xsl:for-each select="gate/row">
				<tr><td><xsl:value-of select="@dt"/></td><td><xsl:value-of select="@action"/></td><td><xsl:value-of select="@comment"/></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<!-- rule types of the contract's gates -->
	<xsl:template name="rules">
		<h3>Управление правилами шлюзов</h3>
		<form method="post" action="webexecuter">
			<xsl:call-template name="hidden"/>
			<input type="hidden" name="save" value="1"/>
			<table border="1">
				<xsl:for-each select="param[@name = 'gates']/list/map">
					<xsl:variable name="current" select="entry[@key = 'ruleTypeId']/int"/>
					<tr>
						<td><xsl:value-of select="entry[@key = 'title']/string"/></td>
						<td><select name="gate_{entry[@key = 'id']/int}">
							<xsl:for-each select="entry[@key = 'list']/list/map">
								<option value="{entry[@key = 'id']/int}"><xsl:if test="entry[@key = 'id']/int = $current"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="entry[@key = 'title']/string"/></option>
							</xsl:for-each>
						</select></td>
					</tr>
				</xsl:for-each>
			</table>
			<input type="submit" value="Сохранить"/>
		</form>
	</xsl:template>

	<!-- traffic dispatch subscription -->
	<xsl:template name="dispatch">
		<h3>Рассылка трафика</h3>
		<form method="post" action="webexecuter">
			<xsl:call-template name="hidden"/>
			<input type="hidden" name="command" value="save"/>
			<input type="hidden" name="id" value="{dispatch/@id}"/>
			<input type="hidden" name="type" value="{dispatch/@type}"/>
			<p>Название <input type="text" name="title" value="{dispatch/@title}"/></p>
			<p>Адреса <input type="text" name="mails" value="{dispatch/@mails}"/></p>
			<p>Дни недели <input type="text" name="dw" value="{dispatch/@dw}"/></p>
			<p>Статус <select name="status">
				<option value="0">включена</option>
				<option value="1"><xsl:if test="dispatch/@status = '1'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>выключена</option>
			</select></p>
			<input type="submit" value="Сохранить"/>
		</form>
	</xsl:template>

	<!-- the traffic dispatch mail -->
	<xsl:template name="traffic">
		<h3>Трафик договора <xsl:value-of select="@contractTitle"/> за <xsl:value-of select="@date1"/></h3>
		<table border="1">
			<tr><th>Услуга</th><th>Адреса</th><th>Трафик</th></tr>
			<xsl:for-each select="service">
				<xsl:for-each select="address">
					<tr><td><xsl:value-of select="../@title"/></td><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@traffic"/></td></tr>
				</xsl:for-each>
				<tr><th><xsl:value-of select="@title"/></th><th>Всего</th><th><xsl:value-of select="@all"/></th></tr>
			</xsl:for-each>
		</table>
	</xsl:template>
</xsl:stylesheet>
