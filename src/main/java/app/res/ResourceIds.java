/*
 * Holds one integer resource identifier constant; the class cannot be instantiated.
 */
package app.res;

final public class ResourceIds {
   
    public static final int resourceId = 2131296926;
    
    private ResourceIds() {}
    
}
