/*
 * Holds one chat message as public fields with no behaviour; ChatAdapter compares sender_id with
 * the stored user_id and formats time.
 */
package com.ixteria;

/**
 * One chat message, as the discussions list and the socket deliver it.
 */
public class Message {
	public String _id;
	public String sender_id;
	public String sender_name;
	public String sender_image;
	public String receiver_id;
	public String chat_id;
	public String msg;
	/** Epoch milliseconds as a string. */
	public String time;
}
