/*
 * Maps Java value types to small integer type tags and to byte sizes through overloads, so an
 * argument's declared type chooses the result at compile time. Scalar tags run from 1 to 8, and
 * each array tag is the matching scalar tag with the 0x10 bit set; for example, int is 3 and int[]
 * is 0x13.
 */
package cn.com.cydanex.ss.message;

public class TypeTraits {
	static public final int  t_byte         = 1    ;
	static public final int  t_short        = 2    ;
	static public final int  t_int          = 3    ;
	static public final int  t_long         = 4    ;
	static public final int  t_float        = 5    ;
	static public final int  t_double       = 6    ;
	static public final int  t_string       = 7    ;
	static public final int  t_message      = 8    ;
	/**
	 * No type_id overload returns t_array alone, but t_array | t_int equals t_int_array.
	 */
	static public final int  t_array        = 0X10;
	static public final int  t_byte_array   = 0X11;
	static public final int  t_short_array  = 0X12;
	static public final int  t_int_array    = 0X13;
	static public final int  t_long_array   = 0X14;
	static public final int  t_float_array  = 0X15;
	static public final int  t_double_array = 0X16;
	static public final int  t_string_array = 0X17;
	static public final int  t_message_array= 0X18;
	
	/**
	 * The argument's value is never read. A null String[] variable still gives t_string_array,
	 * while a bare null literal is ambiguous and won't compile.
	 */
	static public int type_id(byte i){return TypeTraits.t_byte;}
	static public int type_id(short i){return TypeTraits.t_short;}
	static public int type_id(int i){return TypeTraits.t_int;}
	static public int type_id(long i){return TypeTraits.t_long;}
	static public int type_id(float i){return TypeTraits.t_float;}
	static public int type_id(double i){return TypeTraits.t_double;}
	static public int type_id(String i){return TypeTraits.t_string;}
	static public int type_id(Message i){return TypeTraits.t_message;}
	static public int type_id(byte [] i){return TypeTraits.t_byte_array;}
	static public int type_id(short [] i){return TypeTraits.t_short_array;}
	static public int type_id(int [] i){return TypeTraits.t_int_array;}
	static public int type_id(long [] i){return TypeTraits.t_long_array;}
	static public int type_id(float [] i){return TypeTraits.t_float_array;}
	static public int type_id(double [] i){return TypeTraits.t_double_array;}
	static public int type_id(String [] i){return TypeTraits.t_string_array;}
	static public int type_id(Message [] i){return TypeTraits.t_message_array;}
	
	/**
	 * Scalar sizes are the fixed Java widths in bytes. sizeof has no String or Message overload.
	 */
	static public int sizeof(byte i){return 1;}
	static public int sizeof(short i){return 2;}
	static public int sizeof(int i){return 4;}
	static public int sizeof(long i){return 8;}
	static public int sizeof(float i){return 4;}
	static public int sizeof(double i){return 8;}
	/**
	 * Array sizes shift the length by the element width: 5 ints give 5<<2 = 20 bytes, and 3
	 * doubles give 24. A null array throws NullPointerException.
	 */
	static public int sizeof(byte [] i){return i.length;}
	static public int sizeof(short [] i){return i.length<<1;}
	static public int sizeof(int [] i){return i.length<<2;}
	static public int sizeof(long [] i){return i.length<<3;}
	static public int sizeof(float [] i){return i.length<<2;}
	static public int sizeof(double [] i){return i.length<<3;}
	
}
