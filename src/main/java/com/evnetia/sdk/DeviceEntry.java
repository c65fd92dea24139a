/*
 * Settings record for one device: name, password, feature-disable flags, start channel, OEM id, HD
 * and profile choices, and whether it is the default entry. The setters and getters only store and
 * return fields. The one piece of logic is compareTo, which orders entries so the default one
 * comes first and the rest by name.
 */
package com.evnetia.sdk;

/**
 * Holds the name, password and settings of one device.
 *
 */
public class DeviceEntry implements Comparable<DeviceEntry> {

   private String name;
   private String password;
      /**
       * The EPG, DVR and local-recording flags start as disabled until a setter clears them.
       */
      private boolean isEpgDisabled = true;
      private boolean isDvrDisabled = true;
      private boolean isLocalRecordingDisabled = true;
      private String channelNumberToStart;
   private boolean isDefault;
      /**
       * Starts empty rather than null, so getOemID returns a string even if it was never set.
       */
      private String oemID = "";
   /**
    * This flag and local viewing support both start true until set otherwise.
    */
   private boolean isHAVA = true;
   private boolean isLocalViewingSupported = true;
   
   private boolean isHD = false;
   /**
    * Stored as given, with no range check; getProfile returns 0 until setProfile is called.
    */
   private int  profileSelected = 0;
   
   /**
    * Leaves name and password null until they are set, so set a name before sorting such entries.
    */
   public DeviceEntry() {
      super();
   }
   
   public DeviceEntry(String name, String password) {
      super();
      this.name = name;
      this.password = password;
   }
      
      public String getChannelNumberToStart() {
         return channelNumberToStart;
      }

      public void setChannelNumberToStart(String channelNumberToStart) {
         this.channelNumberToStart = channelNumberToStart;
      }

      public boolean isDefault() {
      return isDefault;
   }

   public void setDefault(boolean isDefault) {
      this.isDefault = isDefault;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }
           public boolean isEpgDisabled() {
              return isEpgDisabled;
          }

          public void setIsEpgDisabled(boolean isEpgDisabled) {
              this.isEpgDisabled = isEpgDisabled;
          }
          
          public void setIsDvrDisabled(boolean isDvrDisabled) {
              this.isDvrDisabled = isDvrDisabled;
          }

          public void setIsLocalRecordingDisabled(boolean isLocalRecordingDisabled) {
              this.isLocalRecordingDisabled = isLocalRecordingDisabled;
          }
          
          public boolean isDvrDisabled() {
              return isDvrDisabled;
          }

          public boolean isLocalRecordingDisabled() {
              return isLocalRecordingDisabled;
          }
      public void setIsHD(boolean isHD) {
          this.isHD = isHD;
      }
      
      public boolean isHD() {
          return isHD;
      }
      
      public void setProfile(int profile) {
          this.profileSelected = profile;
      }
      
      public int getProfile() {
          return profileSelected;
      }
      
   /**
    * The default entry sorts before any other. For example, sorting "Den", "Attic" (default) and
    * "Bar" gives Attic, Bar, Den. Between non-default entries, names are compared with the
    * case-sensitive String.compareTo, so name must not be null there.
    */
   @Override
   public int compareTo(DeviceEntry another) {
      if(isDefault) {
         return -1;
      } else if(another.isDefault()) {
         return 1;
      } else {
         return name.compareTo(another.getName());
      }
   }
   public String getOemID() {
       return oemID;
   }

   public void setOemID(String oemIDStr) {
       this.oemID = oemIDStr;
   }

   public void setIsHava(boolean isHAVA) {
       this.isHAVA = isHAVA;
   }
   
   public boolean getIsHava() {
       return isHAVA;
   }

   public void setIsLocalViewingSupported(boolean isLocalViewingSupported) {
       this.isLocalViewingSupported = isLocalViewingSupported;
   }
   
   public boolean isLocalViewingSupported() {
       return isLocalViewingSupported;
   }
}
