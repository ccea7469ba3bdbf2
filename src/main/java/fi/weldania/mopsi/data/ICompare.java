package fi.weldania.mopsi.data;

/**
 * 
 * ICompare is the interface used for sorting collections, such as sorting the chat logs, 
 * and etc. 
 * 
 *
 */

public interface ICompare {
	
	/** result when both objects are equal */
	public static final int EQUAL = 0;
	/** result when this object is larger than the target */
	public static final int LARGER = 1;
	/** result when this object is less than the target */
	public static final int LESS = -1;
	
    /**
     * compares the logic value of the two objects.
     * 
     * @param o - Target to contrast this object with.
     *
     * @return The value <code>0</code> if the target is equal to this object;
     * 		<code>1</code> if this object is larger than the target;  
     * 		<code>-1</code> if this object is less than the target;   
     */
    public int compare(Object o);
    
}
