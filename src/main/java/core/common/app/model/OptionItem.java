/*
 * Holds one menu option: a fixed title and id, and a mutable checked flag that the two-argument
 * constructor starts as false.
 */
package core.common.app.model;

/**
 * An entry of a page's option menu: its text, the id the page's setPageMode gets, and whether
 * the option is on now.
 */
public class OptionItem
{
	public final String title;
	public final int id;
	public boolean checked;

	public OptionItem(String title, int id)
	{
		this(title, id, false);
	}

	public OptionItem(String title, int id, boolean checked)
	{
		this.title = title;
		this.id = id;
		this.checked = checked;
	}
}
