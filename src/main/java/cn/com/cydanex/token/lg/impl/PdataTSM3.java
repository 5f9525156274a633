/*
 * Byte image of the token's private data, laid out by DEFINE and held in sdata. The constructor
 * fills serial, seed and the two times, and setEnable writes the flag byte later.
 */
package cn.com.cydanex.token.lg.impl;

/**
 * SM3时间型令牌的私有数据，按C结构体：
 * char serial[20]; unsigned char seed[32]; time_t birth; time_t death; char enable;
 */
class PdataTSM3 extends PdataWrapper {
	private static final int SERIAL = 0;
	private static final int SEED = 1;
	private static final int BIRTH = 2;
	private static final int DEATH = 3;
	private static final int ENABLE = 4;

	/**
	 * One row per struct field, in order, giving its size (20, 32, the time_t size, 1) and kind C
	 * or N; the index constants above select a row.
	 */
	private static final int[][] DEFINE = {
			{ 0, 20, C },
			{ 0, 32, C },
			{ 0, T_TIME_T, N },
			{ 0, T_TIME_T, N },
			{ 0, 1, C } };

	static final int LENGTH = cpadding(DEFINE);

	/**
	 * Sized by LENGTH from cpadding, the same value the driver doubles in getPdataLength.
	 */
	private final byte[] sdata = new byte[LENGTH];

	PdataTSM3(String serial, byte[] seed, long birth, long death) {
		setString(SERIAL, serial);
		setBytes(SEED, seed);
		setTime(BIRTH, birth);
		setTime(DEATH, death);
	}

	String getSerial() {
		return getString(SERIAL);
	}

	void setEnable(byte flag) {
		setByte(ENABLE, flag);
	}

	@Override
	byte[] getSdata() {
		return sdata;
	}

	@Override
	int[][] getSdataDefine() {
		return DEFINE;
	}
}
