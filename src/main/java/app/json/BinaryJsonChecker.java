package app.json;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinaryJsonChecker
{

   // Logger
   private static final Logger logger = Logger.getLogger(BinaryJsonChecker.class.getName());

   /**
    * Recursively checks whether the given object contains binary data.
    * 
    * @param obj
    *           The object to check.
    * @return true if binary data found, false otherwise.
    */
   private static boolean containsBinary(final Object obj)
   {
      // Sanity check
      if (obj == null)
      {
         return false;
      }

      // Is this a byte array?
      if (obj instanceof byte[])
      {
         return true;
      }

      // Is it a JSON array?
      if (obj instanceof JSONArray)
      {
         final JSONArray arr = (JSONArray) obj;
         final int len = arr.length();
         for (int i = 0; i < len; i++)
         {
            // Protect for empty JSON elements (but still recurse in next step)
            Object el = null;
            try
            {
               el = arr.isNull(i) ? null : arr.get(i);
            }
            catch (final JSONException e)
            {
               logger.log(Level.WARNING, "An error occured while retrieving data from JSONArray", e);
               return false;
            }

            // Now, recurse
            if (containsBinary(el))
               return true;
         }
      }

      // Is it a JSON object?
      else if (obj instanceof JSONObject)
      {
         final JSONObject json = (JSONObject) obj;
         final Iterator<String> keys = json.keys();
         while (keys.hasNext())
         {
            // Fetch next key
            final String key = keys.next();

            // Fetch the value of this key
            Object el = null;
            try
            {
               el = json.get(key);
            }
            catch (final JSONException e)
            {
               logger.log(Level.WARNING, "An error occured while retrieving data from JSONObject", e);
               return false;
            }

            // Now, recurse
            if (containsBinary(el))
            {
               return true;
            }
         }
      }

      // No binary data found
      return false;
   }

   /**
    * Checks whether the given {@link Object} contains binary byte data.
    * 
    * @param value
    *           The value to check.
    * @return true if binary data found, false otherwise.
    */
   public static boolean hasBinary(final Object value)
   {
      return containsBinary(value);
   }

   /*
    * Private constructor.
    */
   private BinaryJsonChecker()
   {
   }

}
