/*
 * Front end for seed import: it loads a properties resource, maps driver ids to AbstractImportSeed
 * classes, and forwards calls to the driver chosen at open time. The first constructor call that
 * finds an empty registry and an ess.driver.ids key fills the static drivers map, which all
 * instances then share. open must come first; before it, getNextSeed returns null, getSeedNum
 * returns 0 and close does nothing.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.token.lg.AbstractImportSeed;
import cn.com.cydanex.token.lg.LgTokenException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 *  种子导入接口
 *
 */
public class ImportSeed{

    /**
     * 区分生成不同类型的key的ID
     */
    private static final String ESS_DRIVER_ID = "ess.driver.ids";
    private static final String PARAMETER_ID_JOIN=",";
    private static final String PARAMETER_CONF_JOIN=".";
    /**
     * key的配置
     */
    private static final String ESS_DRIVER       = "ess.driver.import";
    
    /**
     * key的后缀配置
     */
    private static final String ESS_DRIVER_CLASS_SUFFIX="class";
    /**
     * Driver created by the latest open call; null until then.
     */
    private AbstractImportSeed importSeed;
	
	/**
	 * key的驱动管理
	 */
    private static Map drivers = new HashMap();
    
	private Properties prop=null;
    
	public ImportSeed(String confPath)throws RuntimeException {
		this.prop=new Properties();
		// An empty or null confPath falls back to this root resource; a path without a leading '/'
		// resolves relative to this class's package.
		String path="/conf.properties";
		if(confPath!=null&&!"".equals(confPath)){
			path=confPath;
		}
		// A missing resource yields a null stream, reported as the IOException handled below.
		try (InputStream in=ImportSeed.class.getResourceAsStream(path)) {
			if(in==null) throw new FileNotFoundException(path);
			prop.load(in);
			//根据配置注册导入驱动
			if(drivers.size()==0&&prop.containsKey(ESS_DRIVER_ID)){
				String[] ids=prop.getProperty(ESS_DRIVER_ID).split(PARAMETER_ID_JOIN);
				for(int i=0;i<ids.length;i++){
					String cl=prop.getProperty(ESS_DRIVER+PARAMETER_CONF_JOIN+ids[i]+PARAMETER_CONF_JOIN+ESS_DRIVER_CLASS_SUFFIX);
					if(cl!=null&&!cl.equals("")){
						System.out.println("Loading import drive:"+ids[i]+"--"+cl);
						registerDriver(ids[i], cl);
					}else{
						System.out.println("Loading import drive:"+ids[i]+"--"+LgImportSeed.class);
						registerDriver(ids[i],LgImportSeed.class);
					}
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public ImportSeed() {
		this("");
	}
	
	/**
	 * 打开导入种子的文件
	 * @return 导入驱动打开文件的结果
	 * @throws RuntimeException 打开文件出现异常
	 */
	public int open(String filePath, String deviceId, String keyFiles)throws RuntimeException{
		// deviceId also selects the driver; each open builds a fresh driver instance and hands it
		// the loaded properties before delegating.
		this.importSeed=getImportSeed(deviceId);
		importSeed.setProperties(prop);
		return importSeed.open(filePath,deviceId,keyFiles);
	}
	/**
	 * 获取解析后的下一个种子
	 * @return null  未打开导入驱动或没有分配了
	 * @throws RuntimeException 初始化或解析异常
	 */
	public String[] getNextSeed()throws RuntimeException{
		if(importSeed!=null){
			return importSeed.getNextSeed();
		}else{
			return null;
		}
	}
	
	public int getSeedNum(){
		if(importSeed!=null){
			return importSeed.getSeedNum();
		}else{
			return 0;
		}
	}
	
	public void close(){
		if(importSeed!=null)
			importSeed.close();
	}
	
	private static void registerDriver(String key,String className)
	{
		try {
			// If the class cannot be found, the trace is printed and the id stays unregistered, so
			// a later open with that id fails as unsupported.
			Class ltd=Class.forName(className);
			drivers.put(key,ltd);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	private static void registerDriver(String key,Class cl)
	{
		drivers.put(key,cl);
	}
	
	  private static AbstractImportSeed getImportSeed(String type)
	  {
	    if (type == null)
	    {
	      throw new LgTokenException("Property [type] is null.");
	    }

	    Class driver = (Class)drivers.get(type);
	    if (driver == null)
	    {
	      throw new LgTokenException("Not support import seed driver.type=" + type);
	    }
	    try
	    {
	      // Drivers need a public no-argument constructor; reflection failures are wrapped in
	      // LgTokenException, while an LgTokenException from the constructor is rethrown
	      // unchanged.
	      Constructor c = driver.getConstructor(new Class[0]);

	      return (AbstractImportSeed)c.newInstance(new Object[0]);
	    } catch (LgTokenException e) {
	      throw e;
	    } catch (Exception e) {
	      throw new LgTokenException("Import seed driver load fail.", e);
	    }
	  }
	  
		public static void main(String[] args) {
			String str="t_key1$$D:/H宏基";
			// split takes a regex, so "$$" has to be escaped; indexOf uses the plain string.
			String[] s=str.split("\\$\\$");
			System.out.println(str.indexOf("$$"));
			for(int i=0;i<s.length;i++){
				System.out.println(s[i]);
			}
			  String seed="D:/seed/key_74673370124518";
			  System.out.println(seed.substring(seed.lastIndexOf("/")+1));
			  
			  // replaceAll treats the file name as a regex, so here the final path segment is
			  // replaced by "keeee".
			  System.out.println(seed.replaceAll(seed.substring(seed.lastIndexOf("/")+1), "keeee"));
		}
}
