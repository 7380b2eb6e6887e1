package seltevo.billing.server.ipn.bean;

import ru.seltevo.common.model.ListItem;

/**
 * Rule type, a row of ipn_rule_type_<mid>; data holds key=value lines for the ${key} values of the
 * rule templates.
 */
public class RuleType
        implements ListItem
{
	private int id;
	private String title;
	private String comment;
	/**
	 * The test passes "speed=1024\r\n": lines may end in CRLF, and a "$" in a value is kept
	 * literally.
	 */
	private String data;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
