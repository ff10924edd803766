/*
 * Holds one people-list entry as public string fields, with coordinates, distance and user_type
 * all kept as text. User is an ordinary void method, not a constructor, so it is called on an
 * existing instance and fills every field.
 */
package com.ixteria.model;

public class PeopleListData {
	public String id;
    public String email;
    public String loc;
    public String  longitude;
    public String latitude;
    public String  login_status;
    public String  password;
    public String user_token;
    public String username;
    public String interests;
    public String dob;
    public String age;
    public String gender;
    public String looking_for;
    public String profile_status;
    public String services;
    public String name;
    public String distance;
    public String profile_image;
    public String user_type;
  
    /**
     * Mutable static ints that the adapters do not read: PeopleBaseAdapter compares user_type with
     * the string "1".
     */
    public static int USERTYPEPEOPLE = 0;
    public static int USERTYPEBUDDY = 1;
    /**
     * Takes longitude before latitude, the reverse of BuddysListData.User, so arguments must
     * follow this order to land in the right fields.
     */
    public void User(String id, String email,String loc, String longitude, String latitude,
    		String login_status,String password,String user_token,String username,String interests,
    		String dob,String age,String gender,String looking_for,String profile_status,String services,
    		String name,String distance,String profile_image,String user_type) {

        this.id = id;
        this.email = email;
        this.loc = loc;
        this.longitude = longitude;
        this.latitude = latitude;
        this.login_status = login_status;
        this.password = password;
        this.user_token = user_token;
        this.age = age;
        this.dob = dob;
        this.gender = gender;
        this.interests = interests;
        this.looking_for = looking_for;
        this.profile_status = profile_status;
        this.services = services;
        this.username = username;
        this.name = name;
        this.distance = distance;
        this.profile_image = profile_image;
        this.user_type = user_type;
        }
}
