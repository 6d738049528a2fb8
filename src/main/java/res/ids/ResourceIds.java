/*
 * Holds a single int resource id constant, and the class cannot be instantiated.
 */
package res.ids;

public final class ResourceIds {

        public static final int resourceId = 0x7f0700de;



        private ResourceIds() {

        }

}
