/*
 * Calculates one month of IPN traffic charges for a module. initTask fixes the month and reads the
 * task settings. executeTask opens the database connections, publishes a start and an end
 * CalculateEvent around the work, and calls initContractTrees before process. initContractTrees
 * builds a tariff tree set per contract and loads service date ranges clamped to the month; in the
 * default mode it also sends every data row through the trees with action "init". process sends
 * each row again with action "calculate", sums the returned costs per contract and service in a
 * ServiceCostCache and writes them through BalanceUtils; with set.rules on, a "getRule" pass
 * collects a rule type per contract for adjustGateRules.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.MaxTrafficCalculator;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.admin.errorlog.bean.PeriodicErrorManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.tariff.TariffTreesCache;
import seltevo.billing.server.tariff.bean.TimeTypeCache;
import seltevo.billing.server.tariff.detail.TariffDetailKey;
import seltevo.billing.server.tariff.detail.TariffDetailUtils;
import seltevo.billing.server.tariff.detail.TariffDetailValue;
import seltevo.billing.server.task.TaskBase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CalculateEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionManager;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Задача обсчета логов
 * Параметры задачи:
 * mid Код модуля (задается всегда обязательно)
 * mode Код режима работы
 * mode = 1 Простой: без предварительной инициализации тарифных деревьев.
 * mode = 2 Сложный: перед расчетом все данные предварительно
 *          прогоняются через тарифное дерево (action = init).
 * hour.minus (общая конфигурация) 1 - отнимаем час от рабочего времени, 0 - не надо отнимать
 * Коды договоров задаются через setCids (через запятую).
 * Если кодов нет - пробегаем все договоры модуля.
 *
 * Примечание. Класс не является потоко-защищенным.
 */
public class LogCalculator extends TaskBase
{

	/**
	 * Detail records built from each accepted request while calculateTariffDetail is set; process
	 * creates a new map each run and flushes it after the costs are written.
	 */
	private Map<TariffDetailKey, TariffDetailValue> tariffDetailMap;
	/**
	 * Ids read from the module setup; sent with every calculate and getRule request and passed to
	 * the detail flush.
	 */
	private Set<Integer> tariffDetailRangeTakeAllSet;
	/**
	 * Set in initTask when the task parameter tariff_detail is greater than 0.
	 */
	private boolean calculateTariffDetail;


	/**
	 * Comma separated contract codes; blank means every contract of the module. The value filters
	 * makeQuery, initRanges, createContractTrees and the rule pass, and decides in executeTask
	 * whether the month's stored errors are deleted.
	 */
	public void setCids(String val)
	{
		this.cids = val;
	}

	private final static int MAX_SHOW_ERRORS = 30;
	// Режим работы Простой
	private final static int MODE_SIMPLE = 1;
	// Режим работы Сложный
	private final static int MODE_DIFFICULT = 2;

	// Режим работы
	private int mode = MODE_DIFFICULT;

	protected int mid = -1;   // Код модуля
	protected String ipnContractDataTableName; // Таблица с данными IPN
	/**
	 * initTask sets both: startMonth is day 1 of the calculated month with hour 0, and stopMonth
	 * is the last day of that month.
	 */
	protected Calendar startMonth, stopMonth; // Первое и последнее число месяца
	/**
	 * Divisor for the "part" request parameter, for example 30 for a 30-day month.
	 */
	private int daysInMonth; // дней в месяце

	/**
	 * Filled by createContractTrees; data rows of a contract missing from this map are skipped
	 * without a request or an error.
	 */
	protected Map<Integer, TariffTreeSet> contractTreeSets = new HashMap<Integer, TariffTreeSet>(); // Тарифные деревья

	// сервис в ContractService ,начло и конец обслуживания в месяце, количество дней
	private Map<Integer, List<ServiceRange>> serviceRanges = new HashMap<Integer, List<ServiceRange>>();

	/**
	 * Set from MaxTrafficCalculator in executeTask; used as the sid list of the initRanges query
	 * and passed to setAccount.
	 */
	protected String moduleServices; // Перечень подключаемых сервисов
	protected String cids; // строка с кодами обсчитываемых договоров
	protected ModuleSetup moduleSetup;
	protected Connection con, conSlave; // Ссылки на соединения с DB
	/**
	 * Created in executeTask and bound to this module and month; collects error messages until its
	 * cap is reached, and the finally block of executeTask processes them.
	 */
	private PeriodicErrorManager errorManager;
	/**
	 * Accumulates a CostSum per contract and service from every accepted request;
	 * BalanceUtils.setAccount reads it after all passes.
	 */
	protected ServiceCostCache cache = new ServiceCostCache();
	/**
	 * Per-contract options, loaded once per contract; cleared after the data pass so the rule pass
	 * reloads them for the current time instead of the month start.
	 */
	private Map<Integer, ContractTariffOptionList> tarifOptions = new HashMap<>();
	/**
	 * Cached periods per contract; an empty list is stored when there are none, so each contract
	 * is queried once. The init and data passes fill it; the rule pass only reads it, so a
	 * contract with no data rows gets null there.
	 */
	private Map<Integer, List<Period>> suspendedAndClosedPeriodMap = new HashMap<>();
	/**
	 * Status codes passed to getPeriodList; periods in these statuses feed the
	 * part_tariff_suspended parameter.
	 */
	private static final Set<Integer> suspendedAndClosed = new HashSet<>(Arrays.asList(4, 3));

	/**
	 * Contract id to the last rule id returned by an accepted request; a later accepted request
	 * for the same contract overwrites the value. Read by adjustGateRules.
	 */
	private HashMap<Integer, Integer> contactRuleMap;

	/**
	 * setRules comes from set.rules and turns on the getRule pass; reportIfRuleNotExist comes from
	 * rule.error and makes an unanswered getRule request an error.
	 */
	private boolean setRules = false, reportIfRuleNotExist = false;

	@Override
	public String getDescription()
	{
		return defaultDescription + "Модуль IPN. Задача обсчета логов. Код модуля: " + mid + ". Коды договоров: " + cids;
	}

	@Override
	protected boolean initTask()
	{
		// Works on a copy so the adjustments below do not change the task's operating time.
		startMonth = (Calendar)getOperatingTime().clone();
		// With hour.minus at its default of 1, a run at 00:30 on the first day of a month falls
		// back into the last hour of the previous month, so the previous month is calculated.
		boolean isMinusHour = setup.getInt("hour.minus", 1) == 1;

		if(isMinusHour)
		{
			startMonth.add(Calendar.HOUR_OF_DAY, -1);
		}
		startMonth.set(Calendar.DAY_OF_MONTH, 1);
		startMonth.set(Calendar.HOUR_OF_DAY, 0);

		// Adding one month to day 1 and then taking one day off gives the last day of the month.
		// In a 30-day month, day 1 becomes day 1 of the next month, then day 30, so daysInMonth is
		// 30.
		stopMonth = (Calendar)startMonth.clone();
		stopMonth.add(Calendar.MONTH, 1);
		stopMonth.add(Calendar.DAY_OF_YEAR, -1);
		this.daysInMonth = stopMonth.get(Calendar.DAY_OF_MONTH);

		// mid is required, and an absent or non-positive value aborts initialisation.
		mid = taskSetup.getInt("mid", -1);

		if(mid <= 0)
		{
			log.error("Param mid NOT Found in task config");
			final String key = "ipn.calculator.mid.empty";
			final long time = System.currentTimeMillis();
			// The alarm is sent only when needAlarmSend allows it for this key within the 30000 ms
			// window, so repeated failures do not send an alarm each time.
			if(AlarmSender.needAlarmSend(key, time, 30000L))
			{
				final String msg = "mid не найден в конфиге задачи id=>" + taskId;
				AlarmErrorMessage errorMessage = new AlarmErrorMessage(key, "mid не нейден в конфиге", msg);
				AlarmSender.sendAlarm(errorMessage, time);
			}
			return false;
		}

		// Falls back to MODE_DIFFICULT, which runs the init pass before calculation.
		mode = this.taskSetup.getInt("mode", this.mode);

		this.calculateTariffDetail = this.taskSetup.getInt("tariff_detail", 0) > 0;

		// A new map each initialisation, so rule ids from an earlier run are not applied again.
		contactRuleMap = new HashMap<Integer, Integer>();

		setRules = this.taskSetup.getInt("set.rules", 0) > 0;
		reportIfRuleNotExist = this.taskSetup.getInt("rule.error", 0) > 0;

		return true;
	}

	@Override
	public void executeTask()
	{
		// conSlave serves the large selects (data table, contract_module, contract_service); con
		// serves the other reads and all writes.
		con = setup.getDBConnectionFromPool();
		conSlave = setup.getDBSlaveConnectionFromPool();

		try
		{
			errorManager = new PeriodicErrorManager(con);
			// Errors are grouped under the module id as marker and the month start; the same
			// marker is used for the deletion in the finally block.
			errorManager.initErrorMessage(mid, "IPN", String.valueOf(mid), startMonth.getTime());

			// The data table is chosen per month and module from startMonth.
			ipnContractDataTableName = ServerUtils.getModuleMonthTableName("ipn_contract_data", startMonth.getTime(), mid);

			if(log.isDebugEnabled())
			{
				log.debug("Processing table: " + ipnContractDataTableName);
			}

			// 0 - начало обсчета
			EventProcessor.getInstance().publish(new CalculateEvent(0, mid, 0, startMonth.getTime(), stopMonth.getTime(), null, Utils.toIntegerSet(cids), taskSetup.get("comment", null)));

			moduleSetup = setup.getModuleSetup(mid); // Config

			moduleServices = MaxTrafficCalculator.getModuleServicesWithoutMaxTraf(con, mid, moduleSetup);

			// Without a data table only a rule-setting run can continue. Returning here still runs
			// the finally block, but no end event is published.
			if(!ServerUtils.tableExists(con, ipnContractDataTableName) && !setRules)
			{
				log.error("No data table " + ipnContractDataTableName);
				return;
			}

			// Clears the shared tree cache before createContractTrees loads tree sets for this
			// run.
			TariffTreesCache.getCache().clearCache();

			// Trees and service ranges must exist before process, which looks both up by contract.
			initContractTrees();

			process();

			// 1 - окончание обсчета
			EventProcessor.getInstance().publish(new CalculateEvent(1, mid, 0, startMonth.getTime(), stopMonth.getTime(), null, Utils.toIntegerSet(cids), taskSetup.get("comment", null)));
		}
		catch(Exception ex)
		{
			// An exception from process arrives here wrapped in a RuntimeException; the end event
			// is then skipped, and the errors are still processed below.
			log.error(ex.getMessage(), ex);
		}
		finally
		{
			// Удаляем ошибки по маркеру и обрабатываем накопленные
			try
			{
				// Only a full-module run deletes the month's errors stored under the module
				// marker; a run limited by cids leaves them.
				if(Utils.isBlankString(cids))
				{
					errorManager.deleteErrorsByMarker(String.valueOf(mid), startMonth.getTime());
				}
				errorManager.processErrors();
			}
			catch(Exception e)
			{
			}

			// Both connections are closed on every path, including the early return above.
			ServerUtils.closeConnection(con, conSlave);
		}
	}


	/**
	 * Процедура расчета
	 */
	protected void process()
	{
		// Sized for many entries; filled by doRequest and flushed at the end of this method.
		tariffDetailMap = new HashMap<TariffDetailKey, TariffDetailValue>(1024);
		tariffDetailRangeTakeAllSet = TariffDetailUtils.getCostTypeRangeTakeAllIdSet(this.moduleSetup);

		log.info("Processing..");

		// Checked again because a set.rules run can reach this point without a data table.
		boolean ipnContractDataTableExist = ServerUtils.tableExists(con, ipnContractDataTableName);
		String query = null;

		try
		{
			long t1 = System.currentTimeMillis();

			// Limits are refreshed before the first tree request.
			TimeTypeCache.updateLimitMap(con);

			t1 = System.currentTimeMillis();

			if(ipnContractDataTableExist)
			{
				query = makeQuery();

				PreparedStatement queryPS = this.conSlave.prepareStatement(query);
				// A large fetch size lets the driver read the month's rows in large batches.
				queryPS.setFetchSize(1000000);
				ResultSet queryRS = queryPS.executeQuery();

				long t2 = System.currentTimeMillis();

				log.info("Select records time=" + (t2 - t1) + " ms.");

				ContractStatusManager csm = new ContractStatusManager(con);

				while(queryRS.next())
				{
					// The row's date combined with its hour column gives the hour the traffic
					// belongs to; that hour selects the tree entries and service range.
					Calendar time = TimeUtils.convertDateToCalendar(queryRS.getDate(1));
					time.set(Calendar.HOUR_OF_DAY, queryRS.getInt(2));
					int cid = queryRS.getInt(3);
					int sid = queryRS.getInt(4);
					long amount = queryRS.getLong(5);

					List<ServiceRange> rangeList = serviceRanges.get(cid);
					TariffTreeSet tts = contractTreeSets.get(cid);

					ContractTariffOptionList tariffOption = this.tarifOptions.get(cid);
					// Options are rounded to the month start and loaded once per contract; later
					// rows reuse the cached list.
					if(tariffOption == null)
					{
						tariffOption = new ContractTariffOptionManager(con).getRoundContractRealtimeTariffOptionList(cid, this.startMonth.getTime());
						this.tarifOptions.put(cid, tariffOption);
					}

					// blocked periods from billing
					List<Period> suspendedAndClosedPeriods = this.suspendedAndClosedPeriodMap.get(cid);
					// The init pass usually filled this already; the load here covers simple mode
					// and contracts not reached there.
					if(suspendedAndClosedPeriods == null)
					{
						suspendedAndClosedPeriods = csm.getPeriodList(cid, suspendedAndClosed, this.startMonth.getTime(), null);
						if(suspendedAndClosedPeriods.size() == 0)
						{
							this.suspendedAndClosedPeriodMap.put(cid, Collections.<Period>emptyList());
						}
						else
						{
							this.suspendedAndClosedPeriodMap.put(cid, suspendedAndClosedPeriods);
						}
					}

					// Contracts without a tree set in contractTreeSets are skipped here without
					// any error.
					if(tts != null)
					{
						doRequest(cache, time, cid, sid, amount, tts, rangeList, tariffOption, suspendedAndClosedPeriods, "calculate");
					}
				}
				queryPS.close();
			}

			// Clears the cache so the rule pass reloads options at the current time instead of the
			// month start.
			this.tarifOptions.clear();

			if(this.setRules)
			{
				// Selects every contract attached to the module, limited to cids when set, in
				// contract order.
				query = "SELECT contract.id FROM contract  LEFT JOIN contract_module ON contract_module.cid = contract.id  WHERE contract_module.mid = " + mid;
				if(Utils.notBlankString(this.cids))
				{
					query = query + " AND cid IN (" + cidsSqlList() + ")";
				}
				query += " ORDER BY cid";

				PreparedStatement ps = this.con.prepareStatement(query);
				ResultSet rs = ps.executeQuery();

				// The rule pass uses the current time, not the month, to pick tree entries and
				// options.
				Calendar currentTime = new GregorianCalendar();

				while(rs.next())
				{
					int cid = rs.getInt(1);
					// sid, amount and rangeList stay null, so doRequest sends no sid or amount and
					// skips the part calculation.
					Integer sid = null;
					Long amount = null;
					List<ServiceRange> rangeList = null;

					TariffTreeSet tts = contractTreeSets.get(cid);

					ContractTariffOptionList tariffOption = this.tarifOptions.get(cid);
					List<Period> suspendedAndClosedPeriods = this.suspendedAndClosedPeriodMap.get(cid);
					if(tariffOption == null)
					{
						tariffOption = new ContractTariffOptionManager(con).getContractRealtimeTariffOptionList(cid, currentTime.getTime());
						this.tarifOptions.put(cid, tariffOption);
					}
					if(tts != null)
					{
						// Accepted getRule requests store their rule id in contactRuleMap for
						// adjustGateRules.
						doRequest(cache, currentTime, cid, sid, amount, tts, rangeList, tariffOption, suspendedAndClosedPeriods, "getRule");
					}
				}

				ps.close();
			}

			long t2 = System.currentTimeMillis();

			log.info("Records processing time=" + (t2 - t1) + " ms.");

			if(this.errorManager.getCounter() != 0)
			{
				log.error("Detected errors => " + this.errorManager.getCounter());
			}
		}
		catch(Exception ex)
		{
			// Wrapping stops the method before costs are written; executeTask logs the exception.
			throw new RuntimeException(ex);
		}

		System.gc();//очищаем память

		try
		{
			// Writes the sums gathered in cache for the month, limited to cids when set.
			BalanceUtils bu = new BalanceUtils(this.con);
			bu.setAccount(con, log, startMonth, cache, moduleServices, cids, 0L);

			// Detail is flushed only after the balance write succeeded, because both share this
			// try block.
			if(calculateTariffDetail)
				TariffDetailUtils.flushTariffDetail(log, "ipn", this.setup, this.moduleSetup, this.con, this.mid, startMonth, stopMonth, cids, 0L, tariffDetailMap, tariffDetailRangeTakeAllSet, 1);

			// Runs after all passes so contactRuleMap is complete; exceptions from this block are
			// printed and not rethrown.
			if(setRules)
				adjustGateRules();

			System.gc(); //очищаем память после операции записи в базу
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Разбираем ответ тарифного перемодуля.
	 *
	 * @param cache кэш
	 * @param cid код контракта
	 * @param sid код услуги
	 * @param amount количество
	 * @param req ответ от тарифного модуля.
	 */
	protected void parseAnswer(ServiceCostCache cache, int cid, int sid, long amount, TariffRequest req)
	{
		// A costAmount in the response takes precedence. Otherwise the cost is amount * cost /
		// divisor, for example 2,000,000 * 1.5 / 1,000,000 = 3.0. With neither, nothing is added
		// to the cache. doRequest computes the cost the same way.
		Float costAmount = (Float)req.getResponseParam("costAmount");
		Float cost = (Float)req.getResponseParam("cost");
		Long divisor = (Long)req.getResponseParam("divisor");

		Double recordCost = null;
		if(costAmount != null)
			recordCost = costAmount.doubleValue();
 		else
 		{
 			if((cost != null) && (divisor != null) && (divisor > 0))
 				recordCost = new Double(amount * cost.doubleValue() / divisor);
 		}
		if(recordCost != null)
		{
			CostSum am = new CostSum(cid, sid, BigDecimal.valueOf(recordCost));
			cache.addAmount(am);
		}

		// Detail is recorded even with no cost, with 0 as the value.
		if(calculateTariffDetail)
			TariffDetailUtils.putTariffDetail(tariffDetailMap, req, cid, sid, recordCost != null ? recordCost.doubleValue() : 0d, amount);
	}

	/**
	 *
	 * @return <b>true</b> - если все нормально, инче <b>false</b>
	 */
	protected boolean checkData()
	{
		// Applies the same condition as executeTask: a missing data table is an error unless rules
		// are being set.
		boolean ipnContractDataTableExist = ServerUtils.tableExists(con, ipnContractDataTableName);
		if(!ipnContractDataTableExist && !this.setRules)
		{
			log.error("No data table " + ipnContractDataTableName);
			return false;
		}
		return true;
	}

	protected void createContractTrees() throws SQLException
	{
		ContractManager cm = new ContractManager(con);
		// With no cids, the contracts come from the module: all contract_module rows in rule mode,
		// otherwise owners of address ranges active in the month.
		if(Utils.isBlankString(cids))
		{
			if(setRules)
			{
				String query = "SELECT DISTINCT cid FROM contract_module "
						+ " WHERE mid = " + mid;

				PreparedStatement ps = conSlave.prepareStatement(query);

				ResultSet rs = ps.executeQuery();

				while(rs.next())
				{
					int cid = rs.getInt(1);
					// Each tree set is loaded for startMonth, module type "ipn" and this mid.
					TariffTreeSet tts = cm.getRealtimeTariffTreeSet(cid, startMonth, "ipn", mid, true);
					contractTreeSets.put(cid, tts);
				}
				ps.close();
				return;
			}

			// A contract can own several ranges; the containsKey check loads its tree set only
			// once.
			List<AddressRange> activeRangeList = new AddressRangeManager(con, mid).getAddressRangeList(startMonth, stopMonth);

			for(AddressRange ar : activeRangeList)
			{
				int cid = ar.getContractID();
				// cid already was
				if(!contractTreeSets.containsKey(cid))
				{
					TariffTreeSet tts = cm.getRealtimeTariffTreeSet(cid, startMonth, "ipn", mid, true);
					contractTreeSets.put(cid, tts);
				}
			}
		}
		else
		{ // Создаем тарифные деревья только для указанных
			// Only the listed contracts get trees, so data rows of other contracts are skipped in
			// process.
			for(Integer cid : Utils.stringToIntegerList(cids))
			{
				TariffTreeSet tts = cm.getRealtimeTariffTreeSet(cid, startMonth, "ipn", mid, true);
				contractTreeSets.put(cid, tts);
			}
		}
	}

	/**
	 * Формируем текст запроса в зависимости от списка договоров
	 */
	private String makeQuery()
	{
		// Rows of one contract arrive together, in date and hour order, which lets
		// initContractTrees look up trees and ranges only when cid changes.
		String query = "SELECT dt, hh, cid, sid, amount FROM " + this.ipnContractDataTableName;
		if(Utils.notBlankString(cids))
			query += " WHERE cid IN ( " + cidsSqlList() + ") ";

		// Сортируем по договору, дате и часу

		query += " ORDER BY cid, dt, hh";

		return query;
	}

	/**
	 * Список кодов договоров для условия IN, составленный из целых чисел
	 */
	private String cidsSqlList()
	{
		// Joins the codes as parsed by stringToIntegerList with commas, so only integers reach the
		// IN clause; callers build the clause only when cids is not blank.
		StringBuilder sb = new StringBuilder();
		for(Integer cid : Utils.stringToIntegerList(cids))
		{
			if(sb.length() > 0)
				sb.append(',');
			sb.append(cid);
		}
		return sb.toString();
	}

	/**
	 * Подготовка и посылка зарпоса к тарифному перемодулю.
	 *
	 * @param tts            набор деревьев
	 * @param rangeList      список сервис в ContractService ,начло и конец обслуживания в месяце, количество дней
	 * @param tariffOption   тарифные опции договора
	 * @param suspendedAndClosedPeriods периоды приостановки и закрытия договора
	 * @param cid            код договора
	 * @param cache          кэш
	 * @param time           время начисления
	 * @param sid            код услуги
	 * @param amount         объем (трафик)
	 * @param action         действие
	 */
	private void doRequest(ServiceCostCache cache, Calendar time, int cid, Integer sid, Long amount, TariffTreeSet tts, List<ServiceRange> rangeList, ContractTariffOptionList tariffOption, List<Period> suspendedAndClosedPeriods, String action)
	{
		// Tree entries valid at time are tried in list order until one accepts the request; an
		// empty or null list is reported as a missing tree.
		List<TariffTreeSet.TariffSetEntry> treeList = tts.getTreeEntryList(time);
		if((treeList != null) && (treeList.size() > 0))
		{
			boolean accepted = false;
			TariffRequest req = null;
			for(TariffTreeSet.TariffSetEntry tree : treeList)
			{
				// Each tree gets a fresh request, so no response from a rejected tree carries
				// over.
				req = new TariffRequest();

				req.setRequestParam("cid", cid);
				req.setRequestParam("time", time);
				if(sid != null)
					req.setRequestParam("sid", sid);
				if(amount != null)
					req.setRequestParam("amount", amount);
				req.setRequestParam("action", action);
				req.setRequestParam("costTypeRangeTakeAllSet", tariffDetailRangeTakeAllSet);

				// part_tariff is the tree's share of the month; part_tariff_suspended takes the
				// suspended and closed periods into account as well.
				req.setRequestParam("part_tariff", tree.getPartOnPeriod(this.startMonth, this.stopMonth));
				req.setRequestParam("part_tariff_suspended", tree.getPartOnPeriod(this.startMonth, this.stopMonth, suspendedAndClosedPeriods));

				req.setRequestParam("tariffOptions", tariffOption);

				// Добавляем измерение дней включения услуги
				if(rangeList != null)
				{
					// Service 5 active from day 11 to day 30 of a 30-day month has 20 days, so
					// part is 20 / 30 ≈ 0.667. If several ranges match, the last one wins.
					for(ServiceRange range : rangeList)
					{
						if((range.serviceId == sid) && TimeUtils.dateInRange(time, range.fromDate, range.toDate))
						{
							Float part = new Float((float)range.days / this.daysInMonth);
							req.setRequestParam("part", part);
						}
					}
				}

				// Each tree sets the response and the acceptance flag on the request.
				tree.getTree().processRequest(req);
				if(req.wasAccepted())
				{
					accepted = true;

					// Same cost rule as parseAnswer: costAmount first, else amount * cost /
					// divisor with a positive divisor.
					Float costAmount = (Float)req.getResponseParam("costAmount");
					Float cost = (Float)req.getResponseParam("cost");
					Long divisor = (Long)req.getResponseParam("divisor");

					Double recordCost = null;
					if(costAmount != null)
						recordCost = costAmount.doubleValue();
					else if(cost != null && divisor != null && divisor > 0)
						recordCost = new Double(amount * cost.doubleValue() / divisor);

					if(recordCost != null)
					{
						CostSum am = new CostSum(cid, sid, BigDecimal.valueOf(recordCost));
						cache.addAmount(am);
					}

					if(calculateTariffDetail)
						TariffDetailUtils.putTariffDetail(tariffDetailMap, req, cid, sid, recordCost != null ? recordCost.doubleValue() : 0d, amount);

					// The rule id of the last accepted request for a contract is kept.
					Integer ruleId = (Integer)req.getResponseParam("inp_rule_id");
					if(ruleId != null)
					{
						contactRuleMap.put(cid, ruleId);
					}
				}

				if(req.getErors().length() > 0)
				{
					log.error(req.getErors());
				}
				// The first accepting tree ends the loop, so later trees do not charge the same
				// row again.
				if(accepted)
				{
					break;
				}
			}

			if(!accepted)
			{
				// A rejected calculate request is always reported; a rejected getRule request only
				// with rule.error. Nothing is added once the error manager's cap is reached, and
				// req is the request sent to the last tree.
				if((action.equals("calculate") || (action.equals("getRule") && reportIfRuleNotExist)) && !errorManager.isCapReached())
				{
					log.error("Contract id: " + cid);
					log.error("Request " + req + " wasn't accepted!");
					String subject = "Ошибка! Запрос не был обработан!";
					String message = "Возникла ошибка при переобсчете (договор " + cid + "): запрос " + req + "не был обработан системой!";
					errorManager.addErrorToList(subject, message);
				}
			}
		}
		else
		{
			// A missing tree is reported for every action, with the service and date in the
			// message.
			if(!errorManager.isCapReached())
			{
				log.error("Tree not found, contract id: " + cid);
				String subject = "Ошибка! Тарифное дерево не найдено!";
				String message = "Возникла ошибка при переобсчете (договор " + cid + "): тарифное дерево не найдено." + "\nОбсчитываемая услуга: " + sid + ". Дата: " + TimeUtils.formatDate(time) + ".";
				errorManager.addErrorToList(subject, message);
			}
		}
	}

	/**
	 * Инициализация тарифных деревьев и диапазонов услуг,
	 * в сложном режиме - предварительный прогон данных через деревья.
	 * Режим работы mode = 1 Простой не нуждается в инициализации
	 */
	private void initContractTrees() throws SQLException
	{
		long startInit = System.currentTimeMillis();
		// Ranges must be loaded before the init pass, which computes the part from them.
		createContractTrees(); // Создаем деревья для каждого договора
		initRanges(); //Инициализируем диапазоны включения контрактов

		// Simple mode and a missing data table skip the pre-pass; only trees and ranges are
		// prepared.
		if(mode == MODE_DIFFICULT && ServerUtils.tableExists(con, this.ipnContractDataTableName))
		{
			log.info("Difficult mode INIT");

			// Thanks to makeQuery's cid ordering, tree set and range list are looked up only when
			// the contract changes.
			int lastCid = -1;
			TariffTreeSet lastTts = null;
			List<ServiceRange> lastRangeList = null;

			try
			{
				ContractStatusManager csm = new ContractStatusManager(con);

				String query = makeQuery();

				PreparedStatement queryPS = conSlave.prepareStatement(query);
				queryPS.setFetchSize(1000000);
				ResultSet queryRS = queryPS.executeQuery();

				while(queryRS.next())
				{
					Calendar time = TimeUtils.convertDateToCalendar(queryRS.getDate(1));
					time.set(Calendar.HOUR_OF_DAY, queryRS.getInt(2));
					int cid = queryRS.getInt(3);
					int sid = queryRS.getInt(4);
					long amount = queryRS.getLong(5);

					final boolean newCid = cid != lastCid;
					if(newCid)
					{
						lastCid = cid;
					}

					TariffTreeSet tts = (newCid ? (lastTts = contractTreeSets.get(cid)) : lastTts);
					List<ServiceRange> rangeList = (newCid ? (lastRangeList = this.serviceRanges.get(cid)) : lastRangeList);

					// расчитываем приближенно дни использования сервиса

					if(tts != null)
					{
						// Periods loaded here are cached for process, which then skips the same
						// lookup.
						List<Period> suspendedAndClosedPeriods = this.suspendedAndClosedPeriodMap.get(cid);
						if(suspendedAndClosedPeriods == null)
						{
							suspendedAndClosedPeriods = csm.getPeriodList(cid, suspendedAndClosed, this.startMonth.getTime(), null);
							if(suspendedAndClosedPeriods.size() == 0)
							{
								this.suspendedAndClosedPeriodMap.put(cid, Collections.<Period>emptyList());
							}
							else
							{
								this.suspendedAndClosedPeriodMap.put(cid, suspendedAndClosedPeriods);
							}
						}

						List<TariffTreeSet.TariffSetEntry> treeList = tts.getTreeEntryList(time);

						if((treeList != null) && (treeList.size() > 0))
						{
							TariffRequest req = null;
							// Unlike doRequest, every tree entry gets the row, because init
							// requests have no acceptance check.
							for(TariffTreeSet.TariffSetEntry tse : treeList)
							{
								req = new TariffRequest();

								// Добавляем измерение дней включения услуги
								if(rangeList != null)
								{
									for(ServiceRange range : rangeList)
									{
										if((range.serviceId == sid) && TimeUtils.dateInRange(time, range.fromDate, range.toDate))
										{
											float part = (float)range.days / this.daysInMonth;
											// A part below 1 means the service covered only part
											// of the month; its period is written to the debug
											// log.
											if(part != 1f)
											{
												if(log.isDebugEnabled())
												{
													Date dateFrom = TimeUtils.convertCalendarToDate(range.fromDate);
													Date dateTo = TimeUtils.convertCalendarToDate(range.toDate);
													log.debug(TimeUtils.formatPeriod(dateFrom, dateTo));
												}
											}

											req.setRequestParam("part", part);
										}
									}
								}

								// Init requests carry no tariffOptions parameter.
								req.setRequestParam("action", "init");
								req.setRequestParam("cid", cid);
								req.setRequestParam("time", time);
								req.setRequestParam("sid", sid);
								req.setRequestParam("amount", amount);

								req.setRequestParam("part_tariff", tse.getPartOnPeriod(this.startMonth, this.stopMonth));
								req.setRequestParam("part_tariff_suspended", tse.getPartOnPeriod(this.startMonth, this.stopMonth, suspendedAndClosedPeriods));

								tse.getTree().processRequest(req);

								// Errors are reported per tree until the error manager's cap is
								// reached.
								if(req.getErors().length() > 0 && !errorManager.isCapReached())
								{
									log.error("Contract id: " + cid);
									log.error("Request process ERROR: " + req.getErors());
									String subject = "Ошибка! Запрос не был обработан!";
									String message = "Возникла ошибка при переобсчете (договор " + cid + "): запрос " + req + "не был обработан системой!";
									errorManager.addErrorToList(subject, message);
								}
							}
						}
						else
						{
							if(!errorManager.isCapReached())
							{
								log.error("Tree not found for contract id: " + cid);
								String subject = "Ошибка! Тарифное дерево не найдено!";
								String message = "Возникла ошибка при переобсчете (договор " + cid + "): тарифное дерево не найдено!";
								errorManager.addErrorToList(subject, message);
							}
						}
					}
				}
				queryPS.close();
			}
			catch(Exception ex)
			{
				// Any failure in the pass is rethrown as SQLException and ends executeTask before
				// process.
				throw new SQLException(ex.getMessage(), ex);
			}
		}

		long stopInit = System.currentTimeMillis();
		log.info("Init time => " + (stopInit - startInit) + " ms");
	}

	/**
	 * Инициализация списка диапазонов времени обсчета услуг
	 */
	private void initRanges()
	{
		try
		{
			// Selects services of this module whose range overlaps the month; a null date1 or
			// date2 counts as open on that side.
			String query = "SELECT cid, sid, date1, date2 FROM contract_service WHERE sid IN ( " + moduleServices + " ) AND " + "(date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
			if(Utils.notBlankString(cids))
				query += " AND cid IN ( " + cidsSqlList() + ")";

			PreparedStatement ps = conSlave.prepareStatement(query);

			// The first placeholder is the end of the month and the second its start, which the
			// overlap test needs.
			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(stopMonth));
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(startMonth));

			ResultSet rs = ps.executeQuery();

			while(rs.next())
			{
				int cid = rs.getInt(1);
				int sid = rs.getInt(2);
				Calendar date1 = TimeUtils.convertDateToCalendar(rs.getDate(3));
				Calendar date2 = TimeUtils.convertDateToCalendar(rs.getDate(4));

				// An open end takes the month boundary, and dates outside the month are clamped to
				// it, so days never exceeds daysInMonth.
				if(date1 == null) date1 = startMonth; // Диапазон не установлен
				if(date2 == null) date2 = stopMonth;

				if(TimeUtils.dateBefore(date1, startMonth)) // Обрабатываем случаи, когда даты выходят за период
				{
					date1 = startMonth;
				}

				if(TimeUtils.dateBefore(stopMonth, date2))
				{
					date2 = stopMonth;
				}

				List<ServiceRange> list = this.serviceRanges.get(cid);

				if(list == null)
				{
					list = new ArrayList<ServiceRange>(3);
					this.serviceRanges.put(cid, list);
				}

				ServiceRange range = new ServiceRange();
				range.serviceId = sid;
				range.fromDate = date1;
				range.toDate = date2;
				// Adding 1 makes both end days count: a range from day 11 to day 30 gives 20 days.
				range.days = TimeUtils.daysDelta(range.fromDate, range.toDate) + 1;

				list.add(range);
			}
			ps.close();
		}
		catch(Exception e)
		{
			// Errors are only logged; contracts without ranges then get no part parameter.
			log.error(e.getMessage(), e);
		}
	}

	private void adjustGateRules() throws SQLException
	{
		// For each contract with a rule id from an accepted request, only gate rules whose type
		// differs are updated.
		UserGateRuleManager manager = new UserGateRuleManager(con, this.mid);
		for(Map.Entry<Integer, Integer> entry : this.contactRuleMap.entrySet())
		{
			int cid = entry.getKey();
			int ruleId = entry.getValue();
			List<UserGateRule> rules = manager.getUserGateRules(cid);
			for(UserGateRule rule : rules)
			{
				if(rule.getRuleTypeId() != ruleId)
				{
					rule.setRuleTypeId(ruleId);
					manager.updateUserGateRule(String.valueOf(rule.getID()), rule);
				}
			}
		}
	}

	/**
	 * Структура, описывающая диапазон дат предоставления услуги п рамках месяца
	 *
	 */
	class ServiceRange
	{
		public int serviceId; // Код сервиса
		public Calendar fromDate; // Первое число периода
		public Calendar toDate; // Последнее число периода
		public int days; // Количество дней;
	}
}
