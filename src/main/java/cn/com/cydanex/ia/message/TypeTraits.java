/*
 * Maps Java value types to numeric type ids and computes byte sizes. The method is chosen by
 * overload on the argument's static type, so a value held as Object matches none of them. Scalar
 * ids are 1 to 8, and each array id adds t_array to its element's id.
 */
package cn.com.cydanex.ia.message;

public class TypeTraits{ 
	public final static int t_byte		= 1;
	public final static int t_short	= 2;
	public final static int t_int	= 3;
	public final static int t_long	= 4;
	public final static int t_float	= 5;
	public final static int t_double	= 6;
	public final static int t_string	= 7;
	public final static int t_message	= 8;
	
	/**
	 * Every scalar id is below 16, so t_array works as a flag bit: (id & t_array) != 0 holds only
	 * for array ids. id - t_array gives the element id, for example 19 gives 3, int.
	 */
	public final static int t_array = 16;
	public final static int t_byte_array	= t_byte + t_array;
	public final static int t_short_array	= t_short + t_array;
	public final static int t_int_array	= t_int + t_array;
	public final static int t_long_array	= t_long + t_array;
	public final static int t_float_array	= t_float + t_array;
	public final static int t_double_array	= t_double + t_array;
	public final static int t_string_array	= t_string + t_array;
	public final static int t_message_array	= t_message + t_array;
	
	/**
	 * The argument only selects the overload and is never read, so a null array or Message
	 * variable still gets its id.
	 */
	public static int type_id(byte i){return t_byte;}
	public static int type_id(short i){return t_short;}
	public static int type_id(int i){return t_int;}
	public static int type_id(long i){return t_long;}

	public static int type_id(float i){return t_float;}
	public static int type_id(double i){return t_double;}
	public static int type_id(String i){return t_string;}
	public static int type_id(Message i){return t_message;}
	
	public static int type_id(byte [] i){return t_byte_array;}
	public static int type_id(short [] i){return t_short_array;}
	public static int type_id(int [] i){return t_int_array;}
	public static int type_id(long [] i){return t_long_array;}
	public static int type_id(float [] i){return t_float_array;}
	public static int type_id(double [] i){return t_double_array;}
	public static int type_id(String [] i){return t_string_array;}
	public static int type_id(Message [] i){return t_message_array;}

	
	public static int sizeof(byte i){return 1;}
	public static int sizeof(short i){return 2;}
	public static int sizeof(int i){return 4;}
	public static int sizeof(long i){return 8;}
	public static int sizeof(float i){return 4;}
	public static int sizeof(double i){return 8;}
	/**
	 * Sizes are element count times element width, computed with shifts; for example, an int[] of
	 * 3 gives 3 << 2 = 12. A null array throws NullPointerException.
	 */
	public static int sizeof(byte [] i){return i.length;}
	public static int sizeof(short [] i){return i.length<<1;}
	public static int sizeof(int [] i){return i.length<<2;}
	public static int sizeof(long [] i){return i.length<<3;}
	public static int sizeof(float [] i){return i.length<<2;}
	public static int sizeof(double [] i){return i.length<<3;}
	
}
