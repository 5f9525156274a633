/*
 * Reads and writes the fixed 16-byte header (package length, sequence, content type, service code,
 * transaction code, return code) through BinStream, for Message to inherit. Setters keep only the
 * low bits of each field, and getters read the byte and short fields back unsigned.
 */
package cn.com.cydanex.ss.message;

import cn.com.cydanex.ia.message.impl.BinStream;

public class MessageHeader {
	/**
	 * Fields sit at these offsets: ints at 0 and 4, bytes at 8 and 9, a short at 10, and an int at
	 * 12. The final entry, 16, marks the end and becomes HEAD_LEN.
	 */
	private static final int [] head_pos = {0,4,8,9,10,12,16};
	public static final int HEAD_LEN = head_pos[head_pos.length-1];
	/**
	 * Counts the header plus the content; for example, setContentLength(100) stores 116.
	 */
	private int PackageLength;      /*当前数据包的长度*/
	private int Sequence;
	private int returnCode;         /*返回码*/
	private byte contentType;
	private byte serviceCode = 0; 
	private short transactionCode = 0;
	
	/**
	 * Each field is read at its fixed offset, so buf needs at least HEAD_LEN bytes.
	 */
	public final void head_decode(byte [] buf ){
		BinStream buff = new BinStream(buf);
		PackageLength = buff.load_int(head_pos[0]); 
		Sequence = buff.load_int(head_pos[1]);
		contentType =  buff.load_byte(head_pos[2]);
		serviceCode =  buff.load_byte(head_pos[3]);
		transactionCode =  buff.load_short(head_pos[4]);
		returnCode = buff.load_int(head_pos[5]);
	}
	/**
	 * Appends the fields in the same order as the head_pos offsets.
	 */
	public final byte [] head_encode() {
		return new BinStream().save(PackageLength)
							  .save(Sequence)
							  .save(contentType)
							  .save(serviceCode)
							  .save(transactionCode)
							  .save(returnCode)
							  .to_bytes();
	}
	public int getSequence() {
		return Sequence;
	}
	public final void setSequence(int sequence) {
		Sequence = sequence;
	}
	/**
	 * Keeps the low 8 bits, so 0x1FF is read back as 255.
	 */
	public final void setContentType(int contentType) {
		this.contentType = (byte)(contentType&0xFF);
	}
	public final void setServiceCode(int serviceCode) {
		this.serviceCode = (byte)(serviceCode&0xFF);
	}
	public final int getContentLength(){
		return this.PackageLength-HEAD_LEN ;
	}
	public final int getAllLength(){
		return this.PackageLength ;
	}
	public final void setContentLength(int contentLength) {
		this.PackageLength = HEAD_LEN + contentLength;
	}
	public final int getReturnCode() {
		return returnCode;
	}
	public final void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
	public final int getServiceCode() {
		return serviceCode&0xFF;
	}
	public final int getContentType() {
		return contentType&0xFF;
	}
	public final int getTransactionCode() {
		return 0XFFFF&transactionCode;
	}
	/**
	 * Keeps the low 16 bits, so 70000 is read back as 4464.
	 */
	public final void setTransactionCode(int transactionCode) {
		this.transactionCode = (short)( 0XFFFF&transactionCode);
	}
}
