package cn.com.cydanex.token.lg;

import java.util.Properties;

/**
 * 从密码信中导入种子,所有Token通用
 * 
 */
public abstract class AbstractImportSeed {
	
	public Properties properties = null;
	
	/** 是否启用种子导入加密传输，默认为不加密 */
	public boolean importEnble = false;
	
	/** 使用证书导入的Token的pin码 */
	public String importEnblePin = null;

	public Properties getProperties() {
		return properties;
	}

	/**
	 * 设置属性，根据其中"import_enable"的值决定是否启用加密传输
	 * @param properties
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
		// A null argument throws NullPointerException here. Only the exact value "1" turns
		// encrypted import on; any other value leaves earlier settings unchanged.
		String import_enable = this.properties.getProperty("import_enable");
		if ("1".equals(import_enable)){
			importEnble = true;
			// The pin is read only when import is enabled, so it stays null otherwise.
			importEnblePin = this.properties.getProperty("import_enable_pin");
		}	
	}

	/**
	 * 打开种子和PIN码文件,并返回种子数量
	 * @param seedPath  种子文件存放路径
	 * @param lgname  密码信文件名(不含扩展名)
	 * @param lgpin  密码信文件的pin码
	 * @return 种子数量
	 */
	public abstract int open(String seedPath,String lgname,String lgpin) throws LgTokenException;

	/**
	 * 获取下一个种子
	 * @return 种子信息数组：<br/>
	 *  <li>分别为种子(String)、32位Pin码(String)、标准Token种子(String)、有Pin但无加密种子通用Token种子数字(long)、<br/>
	 *  <li>32位的随机数(32Byte)、无Pin的加密种子(String)、密码信加密密钥(String)
	 */
	public abstract String[] getNextSeed() throws LgTokenException;
	
	/**
	 * 获取种子文件中包含的种子数量
	 * @return
	 */
	public abstract int getSeedNum();
	
	public abstract void close();
}
