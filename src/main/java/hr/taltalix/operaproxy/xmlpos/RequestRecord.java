/*
 * Tracks one request through its exchange: the request itself, the response once set, a start time
 * and retry count used for timeout checks, and separate send and response timestamps. All times
 * are wall-clock milliseconds from System.currentTimeMillis.
 */
package hr.taltalix.operaproxy.xmlpos;

import hr.taltalix.operaproxy.xml.Request;
import hr.taltalix.operaproxy.xml.Response;

public class RequestRecord {
	private Request request = null;
	private Response response = null;
	private long startTime = 0L;
	private int retries = 0;
	
	/**
	 * Stays 0 until setSendTime is called; responseTime likewise stays 0 until setResponseTime.
	 */
	private long sendTime = 0;
	private long responseTime = 0;
	
	
	public RequestRecord(Request request){
		this.request = request;
		this.response = null;
		this.startTime = System.currentTimeMillis();
		this.retries = 0;
	}
	
	/**
	 * Restarts the timeout window and clears the retries, but keeps the response, send time and
	 * response time.
	 */
	public void reset(){
		this.startTime = System.currentTimeMillis();
		this.retries = 0;
	}
	
	public void setResponse(Response response){
		this.response = response;
	}
	
	public Response getResponse(){
		return response;
	}
	
	public Request getRequest(){
		return request;	
	}
	
	
	/**
	 * The comparison is strict: with a timeout of 5000 and a start 5000 ms ago this returns false,
	 * and at 5001 ms it returns true.
	 */
	public boolean isTimedout(long timeout){
		return (System.currentTimeMillis() - startTime) > timeout;		
	}
	
	public int getRetries(){
		return retries;
	}
	
	public void incRetries(){
		retries += 1;
	}
	
	public void setSendTime(){
		sendTime = System.currentTimeMillis();
	}
	
	public void setResponseTime(){
		responseTime = System.currentTimeMillis();
	}
	
	public long getSendTime(){
		return sendTime;
	}
	
	
	public long getResponseTime(){
		return responseTime;
	}

}
