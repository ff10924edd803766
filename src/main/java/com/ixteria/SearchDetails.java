/*
 * Plain holder for one search result's profile fields, all kept as strings, with no logic.
 */
package com.ixteria;

public class SearchDetails {
	public String id;
	public String name;
	public String gender;
	public String age;
	public String longitude;
	public String latitude;
	public String profile_image;
	public String looking_for;
	public String interests;
	public String email;
	public String distance;
	public String status;
}
