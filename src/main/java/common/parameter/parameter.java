/*
 * Process-wide static registries for login tokens, one-time passwords, client types, user sites,
 * websocket clients, user app authorizations, login times and API call intervals. All are plain
 * HashMaps except websocketClients, which is a ConcurrentHashMap of per-user ConcurrentHashMaps.
 */
package common.parameter;

import common.data.Row;
import common.data.Rows;
import common.websocket.WebSocket;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class parameter 
{
	/**
	 * tokenlist主要用于控制用户一个token的同时连接数
	 * 功能 ：hashmap的key为token  value timestramp
	 */
	public static HashMap<String, Long> tokenlist=new HashMap<String, Long>(16);
	/**
	 * Keyed by token, like tokenlist.
	 */
	public static HashMap<String,Long> tokenendtimemillis =new HashMap<String, Long>(16);
	/**
	 * Keyed by token, mapping each token to a string.
	 */
	public static HashMap<String,String> tokenSessionidlist =new HashMap<String,String>(16);
	/**
	 * tokensystemclientlist主要用于控制用户一个token的在哪一个客户端登录
	 * 功能 ：hashmap的key为token  value systemdataenumid
	 */
	public static HashMap<String, String> tokensystemclientlist=new HashMap<String,String>(16);
	/**
	 * key为siteid value:siteidlist组
	 */
	public static HashMap<Long,Row> usersiteIdList=new HashMap<Long,Row>(16);
	/**
	 * phonenumber_password主要用于保持用户的密码
	 * 功能 ：hashmap的key为phonenumber values为用户密码
	 */
	public static HashMap<String, String> phonenumber_password=new HashMap<String,String>(16);
	/**
	 * password_systemclient主要用于保持客户端类型
	 * 功能 ：hashmap的key为password values为客户端
	 */
	public static HashMap<String, String> password_systemclient=new HashMap<String,String>(16);
	/**
	 * phonenumber_date主要用于保持用户密码生成时间
	 * 功能 ：hashmap的key为phonenumber values为时间
	 */
	public static HashMap<String, Date> phonenumber_date=new HashMap<String,Date>(16);
	/**
	 * websocketClients主要用于web管理用户连接信息保持
	 */
	public static Map<Long, ConcurrentHashMap<String,WebSocket>> websocketClients = new ConcurrentHashMap<Long, ConcurrentHashMap<String,WebSocket>>();
	/**
	 * 功能 ：hashmap的key为w_userid
	 */
	public static HashMap<Long, Rows> userauth_systemappids=new HashMap<Long,Rows>();
	///用于判断连续登录错误次数
	public static Map<Long, Date> loginDate=new HashMap<>();
	/**
	 * Two levels of keys: the API method, then a string key, mapping to a Long.
	 */
	public static Map<Method, Map<String, Long>> APIIntervaltimeCheck = new HashMap<>();
}
