/*
 * Holds one conversation summary as public string fields, including time as epoch-millisecond text
 * and the unread count as text. setData fills every field except sender_image, which callers must
 * assign directly.
 */
package com.ixteria.model;

public class MessagesListData {
	public String id;
	public String sender_id;
	public String sender_name;
	public String receiver_id;
	public String receiver_name;
	public String receiver_image;
	public String message;
	public String time;
	public String read_status;
	public String chat_id;
	public String count;
	public String sender_image;


	public void setData(String id, String sender_id,
			String sender_name,String receiver_id,String receiver_name,String receiver_image,String message,
			String time,String read_status,String chat_id,String count) {

		this.id = id;
		this.sender_id = sender_id;
		this.sender_name = sender_name;
		this.receiver_id = receiver_id;
		this.receiver_name = receiver_name;
		this.receiver_image = receiver_image;
		this.message = message;
		this.time = time;
		this.read_status =read_status;
		this.chat_id = chat_id;
		// count is shown as-is by MessagesListAdapter, which treats exactly "0" as read.
		this.count = count;
	}
}
