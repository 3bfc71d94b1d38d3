/*
 * Keeps a status object per device, keyed by UDN, and renders the collection as JSON for clients.
 * updateStatus merges incoming key/value pairs into the stored object for that UDN, sets HOME from
 * a static map that every instance shares, and drops a cached sorted array. getSorted rebuilds
 * that cache lazily, and toJsonString wraps either the full list or the Google Home list with the
 * version, events and last update time. Both lists are ordered by each entry's NAME and hold each
 * entry as a JSON string.
 */
package mpp.wemoOnDrive;

import static mpp.wemoOnDrive.DriveWatcherService.VALUES.NAME;
import static mpp.wemoOnDrive.DriveWatcherService.VALUES.UDN;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import mpp.library.UserLog;
import mpp.library.Util;
import mpp.wemoOnDrive.DriveWatcherService.VALUES;

public class Status
{
   /**
    * Static, so all Status instances see one map; setGoogleHomeMap replaces it whole rather than
    * editing it.
    */
   private static JsonObject googleHomeMap = new JsonObject();

   private String             version;
   /**
    * Cached result of getSorted; null means it must be rebuilt. It is volatile because getSorted
    * reads it before taking the lock.
    */
   private volatile JsonArray sorted       = null;
   private long               lastUpdate   = 0;
   private JsonArray          events       = null;
   private final HashMap<String, JsonObject> statii = new HashMap<>();

   public void setVersion(String version)
   {
      this.version = version;
   }

   public static boolean isUsingGoogleHome()
   {
      return googleHomeMap != null && googleHomeMap.size() > 0;
   }

   /**
    * Update the status of a node
    *
    * @param UDN The UDN of the node
    * @param statusMap The updated key/value pairs
    */
   synchronized void updateStatus(String UDN, JsonObject statusMap)
   {
      update();
      
      // HOME in the incoming pairs follows current membership in the Google Home map, so a UDN
      // absent from the map sends no HOME key.
      if (googleHomeMap.has(UDN))
      {
         statusMap.addProperty("HOME", googleHomeMap.get(UDN).getAsString());
      }
      else
      {
         statusMap.remove("HOME");
      }
      
      JsonObject stored = statii.get(UDN);

      if (stored != null)
      {
         // ERROR and MESSAGE are cleared before merging, so they survive only if this update
         // carries them again.
         stored.remove("ERROR");
         stored.remove("MESSAGE");
         
         for (String key : statusMap.keySet())
         {
            stored.add(key, statusMap.get(key));
         }
      }
      else
      {
         // The first update stores the caller's object itself, so later merges write into that
         // same object.
         statii.put(UDN, statusMap);
      }

      // Any change makes the cached order stale.
      sorted = null;
   }

   /**
    * Set the map of UDNs that are showing up in GoogleHome
    * 
    * @param map
    */
   public static void setGoogleHomeMap(JsonObject map)
   {
      googleHomeMap = map;
   }
   
   public static boolean inGoogleHome(String UDN)
   {
      return googleHomeMap.has(UDN);
   }


   void update()
   {
      lastUpdate = System.currentTimeMillis();
   }

   void setEvents(String events)
   {
      try
      {
         this.events = new JsonParser().parse(events).getAsJsonArray();
      }
      catch (Throwable t)
      {
         // On a parse failure the previously stored events are kept.
         Util.Log.wtf(Util.getLogClass(this),"Invalid events " + events, t);
      }
   }
   
   synchronized String toJsonString(boolean isGoogleHome)
   {
      try
      {
         JsonObject json = new JsonObject();
         
         json.add(VALUES.states.toString(), 
               isGoogleHome? getGoogleHomeSorted() : getSorted());
         json.addProperty(VALUES.version.toString(), version);
         // Google Home output carries only states and version, without events or time.
         if (!isGoogleHome)
         {
            if (events!= null)
               json.add(VALUES.events.toString(),events);
            json.addProperty(VALUES.time.toString(), lastUpdate);
         }
         return json.toString();
      }
      catch (Throwable t)
      {
         UserLog.writeLog("Could not convert status to json " + statii, t);
         // Any failure yields an empty string rather than an exception.
         return "";
      }
   }

   long getLastUpdate()
   {
      return lastUpdate;
   }


   void clear()
   { 
      statii.clear();
      sorted = null;
   }

   public JsonArray getGoogleHomeSorted()
   {
      JsonArray json = new JsonArray();
      
      synchronized (this)
      {
         // sort and convert to json array depending on what is currently
         // in statii the result is different

         ArrayList<JsonObject> sortedStatii = new ArrayList<>(statii.values());
         Collections.sort(sortedStatii, (JsonObject a, JsonObject b) -> {
               // For example, entries named "Porch" and "Den" come out as Den, then Porch.
               return Util.get(a,NAME).compareTo(Util.get(b,NAME));
         });
         for (JsonObject statusMap : sortedStatii)
         {
            // An entry is listed only if its UDN is in the current map and it carries HOME.
            if (googleHomeMap.has(statusMap.get(UDN.toString()).getAsString()) &&
                statusMap.has("HOME"))
              json.add(statusMap.toString());
         }   
      }

      return json;
   }
   
   public JsonArray getSorted()
   {
      // Double-checked read: the volatile field is read once into a local, then read again under
      // the lock, so two threads do not both rebuild it.
      JsonArray old = sorted;
      if (old == null)
      {
         synchronized (this)
         {
            old = sorted;
            if (old == null)
            {
               // sort and convert to json array depending on what is currently
               // in statii the result is different

               ArrayList<JsonObject> sortedStatii = new ArrayList<>(statii.values());
               Collections.sort(sortedStatii, (JsonObject a, JsonObject b) -> {
                  return Util.get(a,NAME).compareTo(Util.get(b,NAME));
               });

               JsonArray statiiList = new JsonArray();
               for (JsonObject statusMap : sortedStatii)
               {
                  statiiList.add(statusMap.toString());
               }
               // The field is assigned only after the array is fully built, so readers outside the
               // lock never see a partial list.
               sorted = old = statiiList;
            }
         }
      }
      
      return old;
   }
}
