/*
 * A DataFunction subclass whose action and getList both defer to the parent; getList first prints
 * the injected paramtest. main builds a DataFunction through DataFunction.get and prints its rows
 * as JSON.
 */
package function;

import common.DataFunction;
import common.YosException;
import common.annotation.Param;
import common.data.Rows;
import common.data.db.DBConnect;

public class df extends DataFunction
{
	@Param(paramname="站点参数")
	String paramtest;
	@Override
	public int action() throws YosException
	{
		return super.action();
	}
	@Override
	public Rows getList() throws YosException
	{
		System.err.println("getList:"+paramtest);
		return super.getList();
	}
	public static void main(String[] args) throws YosException
	{
		DataFunction dataFunction= DataFunction.get(new DBConnect(), "userrequestcount","ow", 1L);
		System.err.println(dataFunction.getList().toJsonArray());
	}
}
