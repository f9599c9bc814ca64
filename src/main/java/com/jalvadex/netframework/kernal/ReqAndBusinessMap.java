/*
 * Keeps static lookup tables keyed by command id: the request message class, the handler method
 * name and the business class. Registration fills them either explicitly or by scanning methods
 * annotated with Protocol. Lookups then build a request object by reflection and fetch the
 * business object from Spring, or from IocContext when no Spring context is loaded. Registration
 * methods are synchronized but reads take no lock. Missing entries print a line to standard error
 * and return null.
 */
package com.jalvadex.netframework.kernal;

import com.jalvadex.core.context.IocContext;
import com.jalvadex.core.context.support.SpringContextLoader;
import com.jalvadex.util.annotation.Protocol;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.springframework.context.ApplicationContext;

public class ReqAndBusinessMap {
	/*
	 * 相关参数缓存HASH表
	 */
	private static HashMap<Object, Class<?>> cmdReq = new HashMap<Object, Class<?>>();
	/**
	 * Keys are boxed Long values; passing a long boxes to Long, so lookups match registrations
	 * made with a long or Long id.
	 */
	private static HashMap<Object, String> cmdFunction = new HashMap<Object, String>();
	private static HashMap<Object, Class<?>> cmdRespBusiness = new HashMap<Object, Class<?>>();

	/**
	 * 根据命令字获取请求参数注册类
	 * 
	 * @param cmdid
	 *            请求相关内容
	 * @return请求参数类
	 */
	public static NetMessage getRequestImpl(long cmdid) {
		Class<?> clazz = cmdReq.get(cmdid);
		if (clazz == null) {
			System.err.println("ReqAndBusinessMap.getRequestImpl:"
					+ Long.toHexString(cmdid) + " no Class Deal it ! ");
			return null;
		} else {
			try {
				// Needs an accessible no-argument constructor; any failure is printed and null is
				// returned.
				return (NetMessage) clazz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Class<?> getRequestClazz(long cmdid) {
		Class<?> clazz = cmdReq.get(cmdid);
		if (clazz == null) {
			System.err.println("ReqAndBusinessMap.getRequestClazz:"
					+ Long.toHexString(cmdid) + " no Class Deal it ! ");
			return null;
		} else {
			return clazz;
		}
	}

	/**
	 * 根据协议号获取相应实体业务类
	 * 
	 * @param businessKey
	 *            协议号
	 * @return 业务实体类
	 */
	public static NetBusiness getRequestBusinessImpl(Object businessKey) {
		// The key is looked up as given, so it must be a Long; an Integer with the same value
		// finds nothing.
		Class<?> clazz = cmdRespBusiness.get(businessKey);
		if (clazz == null) {
			System.err.println("Sorry! No BusinessBean existed for businessKey = "
					+ businessKey);
			return null;
		} else {
			try {
				// Derives the bean name from the simple class name with its first letter lowered;
				// for example, com.x.OrderBusiness gives orderBusiness.
				String[] bs = clazz.getName().split("\\.");
				String beanName = bs[bs.length - 1];
				beanName = (beanName.charAt(0) + "").toLowerCase()
						+ beanName.substring(1);

				ApplicationContext context = SpringContextLoader.getContext();
				// Without a loaded Spring context, falls back to IocContext under the same bean
				// name.
				if (context == null) {
					return (NetBusiness) IocContext.getHelper()
							.getClassInstance(beanName);
				} else {
					return (NetBusiness) context.getBean(beanName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * 注册标准业务类
	 * 
	 * @param cmdid
	 *            协议ID
	 * @param businessClazz
	 *            业务实体类
	 * @param functionName
	 *            方法名
	 * @param reqClazz
	 *            请求参数类
	 */
	public static synchronized void registeBusiness(long cmdid,
			Class<?> businessClazz, String functionName, Class<?> reqClazz) {
		// Overwrites any earlier entries for the same cmdid in all three tables.
		cmdReq.put(cmdid, reqClazz);
		cmdFunction.put(cmdid, functionName);
		cmdRespBusiness.put(cmdid, businessClazz);
	}

	public static synchronized void registeBusiness(Class<?> businessClazz) {
		Method[] methods = businessClazz.getDeclaredMethods();
		registMethod(businessClazz, methods);
		
		// Also scans methods declared on directly implemented interfaces, so an annotation placed
		// only on the interface method is found; superclasses and the interfaces' own
		// superinterfaces are not scanned.
		Class<?>[] interfaces = businessClazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Class<?> interfaceOne = interfaces[i];
				methods = interfaceOne.getDeclaredMethods();
				registMethod(businessClazz, methods);
			}
		}

	}

	private static void registMethod(Class<?> businessClazz, Method[] methods) {
		if (methods != null) {
			for (int i = 0; i < methods.length; i++) {
				Method one = methods[i];
				if (one.isAnnotationPresent(Protocol.class)) {
					Protocol protocol = one.getAnnotation(Protocol.class);
					// Uses a Long key, matching keys added through the long-parameter methods.
					Long cmdid = protocol.cmdid();
					cmdFunction.put(cmdid, one.getName());
					cmdRespBusiness.put(cmdid, businessClazz);
					// Takes the first parameter type as the request class, so each annotated
					// method needs at least one parameter or this throws
					// ArrayIndexOutOfBoundsException.
					cmdReq.put(cmdid, one.getParameterTypes()[0]);
					com.jalvadex.netframework.mina.coder.common.NetMessageEncoderFacade
							.addCanEncodeType(one.getReturnType());
					System.err.println(" protocol_class:["
							+ businessClazz.getSimpleName() + "] cmdid:[0x"
							+ Long.toHexString(cmdid) + "] method:["
							+ one.getName() + "]");
				}
			}
		}
	}

	/**
	 * 注册请求类
	 * 
	 * @param cmdid
	 *            协议号
	 * @param clazz
	 *            请求类
	 */
	public static synchronized void registeReq(long cmdid, Class<?> clazz) {
		// Replaces only the request class; the method-name and business-class tables keep their
		// entries.
		cmdReq.put(cmdid, clazz);
	}

	/**
	 * 获取今后执行的方法名
	 */
	public static String getRequestMehodName(long cmdId) {
		// Returns null when no method name is registered for cmdId.
		return cmdFunction.get(cmdId);
	}

}
