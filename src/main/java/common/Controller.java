package common;

/**
 * The caller's context, whose ids DataFunction.getSQL substitutes for :sys_enterpriseid, :userid,
 * :hrid, :departmentid and :siteid.
 */
public class Controller extends BaseClass {
	public long sys_enterpriseid;
	public long userid;
	public long hrid;
	public long departmentid;
	/**
	 * Defaults to "" rather than null; the numeric ids default to 0.
	 */
	public String siteid = "";
}
