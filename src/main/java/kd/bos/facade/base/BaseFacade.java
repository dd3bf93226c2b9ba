/*
 * Builds one static registry that maps an extension-point name to an ordered list of
 * implementation class names. Class initialization first stores the built-in entries, then scans
 * every jar on the JVM class path for a bos-facade.properties resource and appends its values.
 * Later callers can add names through registerFacadeImpl, and subclasses read a list by
 * extension-point name. All lists are changed in place, so readers see every later addition.
 */
package kd.bos.facade.base;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 基础服务中心，增加扩展点的加载和注册
 * 1.加载内置的扩展点实现类
 * 2.加载类路径下各jar包中bos-facade.properties配置的实现类
 */
public class BaseFacade {

	/**
	 * Key is the extension-point name. The value keeps first-seen order, and the contains checks
	 * keep each class name at most once.
	 */
	private static Map<String, List<String>> facadeImplClass = new HashMap<>();

	private static Log log = LogFactory.getLog(BaseFacade.class);

	private final static String osName = "os.name";
	
	private final static String classPath = "java.class.path";


	static {
		// Runs before the jar scan, so built-in implementations always come before names found in
		// jars.
		initFacadeImpl();

		String splitChar = ":";
		// Class-path entries are split on ":" on Linux and on the platform's path separator
		// elsewhere, so "a.jar;b.jar" yields two entries on Windows and "a.jar:b.jar" on macOS.
		if (BaseFacade.isLinux()) {
			splitChar = ":";
		} else {
			splitChar = File.pathSeparator;
		}
		String cps[] = System.getProperty(classPath).split(splitChar);
		if (cps == null) {
			log.info("facade java.class.path is null");
		} else {
			log.info("facade java.class.path :" + cps.length);
		}
		String resourcePath = "bos-facade.properties";
		try {
			for (String cp : cps) {
				// Directories and other non-jar entries are logged and skipped; only jar files are
				// searched.
				if (cp.endsWith(".jar") == false) {
					log.info("facade java.class.path endsWith:"+cp);
					continue;
				}

				InputStream in = BaseFacade.loadResourceFromJarFile(cp, resourcePath);
				if (in == null) {
					continue;
				} else {
					log.info("facade loadResourceFromJarFile has info:"+cp);
				}
				try {
					Properties prop = new Properties();
					// The properties file is read as UTF-8 text rather than with the ISO-8859-1
					// default of Properties.load(InputStream).
					prop.load(new InputStreamReader(in, "utf-8"));
					Enumeration enums = prop.propertyNames();
					while (enums.hasMoreElements()) {
						String key = (String) enums.nextElement();
						// 键的格式为 扩展点_序号，按下划线前的部分归类
						if (key.indexOf("_") < 0) {
							continue;
						}
						// For example, the key "EntityOperateService_2" files its value under
						// "EntityOperateService". The key "a_b_c" goes under "a".
						String subKey = key.split("_")[0];
						List<String> result = facadeImplClass.get(subKey);
						if (result == null) {
							result = new ArrayList<String>();
							facadeImplClass.put(subKey, result);
						}

						String val = prop.getProperty(key);
						if (!result.contains(val)) {
							result.add(val);
							log.info("facade facadeImplClass put:"+val);
						}
					}
				} catch (Exception e) {
					// A jar whose properties fail to read or parse is skipped; the scan goes on.
					log.error("load jar error! " + e.getMessage());
				} finally {
					// Closes the entry stream, and with it its jar file, whether or not parsing failed.
					in.close();					
				}
			}
		} catch (Exception e) {
			log.error("load jar error! " + e.getMessage());
		}
	}

	protected List<String> getRegisterClassByExpenPoint(String classExt) {
		log.debug("facadeImplClass size :" + facadeImplClass.size());
		// Returns the live registry list itself, or null when nothing is registered under that
		// name.
		return facadeImplClass.get(classExt);
	}

	// 判断就是用于判断当前的操作系统是否是linux操作系统
	public static boolean isLinux() {
		return System.getProperty(osName).toLowerCase().contains("linux");
	}

	/**
	 * Seeds three extension points with fixed class names.
	 */
	private static void initFacadeImpl() {
		// 实体操作扩展 
		List<String> entityClass = new ArrayList<>();
		entityClass.add("kd.bos.service.botp.facade.OperateBfFacade");
		entityClass.add("kd.bos.service.ctbotp.facade.OperateSyncFacade");
		entityClass.add("kd.bos.ca.operate.SignEntityOperateFacade");
		entityClass.add("kd.bos.permission.domainsplit.entity.PermEntityFacadeImpl");
		entityClass.add("kd.bos.workflow.facade.EntityFacadeForWorkflowImpl");
		entityClass.add("kd.bos.service.operation.ProductEntityOperateFacade");
		facadeImplClass.put("EntityOperateService", entityClass);
		
		// 表单 
		List<String> formClass = new ArrayList<>();
		formClass.add("kd.bos.ca.operate.SignFormOperateFacade");
		formClass.add("kd.bos.permission.domainsplit.form.PermFormFacadeImpl");	
		formClass.add("kd.bos.bd.ctsy.service.CtsyFormOpControlFacadeImpl");	
		formClass.add("kd.bos.form.push.MessagePushFormFacadeImpl");
		formClass.add("kd.bos.login.auth.OpSecondConfirmFacade");	
		facadeImplClass.put("FormOperateService", formClass);

		// 元数据更新扩展 
		List<String> metaDataClass = new ArrayList<>();
		metaDataClass.add("kd.bos.workflow.facade.MetadataWriterFacadeForWorkflowImpl");
		metaDataClass.add("kd.bos.permission.domainsplit.PermMetadataWriterFacadeImpl");
		facadeImplClass.put("MetadataWriterService", metaDataClass);
	}

	/*
	 * 注册扩展点实现类，已有的扩展点追加未登记的实现类
	 */
	public static void registerFacadeImpl(String classExt, List<String> impls) {
		List<String> result = facadeImplClass.get(classExt);

		if (result == null) {
			if (impls != null && impls.size() > 0) {
				// For a new name the caller's list is stored as is, not copied, so later
				// registrations append to that same list object.
				facadeImplClass.put(classExt, impls);
				log.info("facade addFacadeImpl null:"+classExt);
			} else {
				log.info("facade addFacadeImpl error!");
			}
		} else if (impls != null) {
			for (String impl : impls) {
				if (!result.contains(impl)) {
					result.add(impl);
					log.info("facade addFacadeImpl put:"+impl);
				}
			}
		}
	}

	public static InputStream loadResourceFromJarFile(String jarPath, String resPath) {
		// A path not ending in ".jar" gives null without opening anything.
		if (jarPath.endsWith(".jar") == false)
			return null;

		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jarPath);
			JarEntry jarEntry = jarFile.getJarEntry(resPath);
			if (jarEntry == null) {
				jarFile.close();
				return null;
			} 
			// The returned stream reads from the open JarFile; closing the stream closes the JarFile.
			final JarFile openJar = jarFile;
			return new FilterInputStream(jarFile.getInputStream(jarEntry)) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						openJar.close();
					}
				}
			};
		} catch (IOException e) {
			log.error("loadResourceFromJarFile "+e.getMessage());
			return null;
		}
	}
}
