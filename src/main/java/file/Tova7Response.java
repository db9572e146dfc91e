/*
 * Holds one trial row of a raw data file: a target character, a numeric response-type code, a
 * response time, and flags for multiple responses and interruption. responseString turns a code
 * into a readable label, and toResponse converts the row into a Response.
 */
package file;

import data.Response;

import java.util.ArrayList;
import java.util.List;

class Tova7Response
{
	public static final int kRspNone				= 0;
	public static final int kRspCorrectResponse  	= 1;
	public static final int kRspCorrectNonresponse 	= 2;
	public static final int kRspOmission			= 3;
	public static final int kRspCommission			= 4;
	public static final int kRspAnticipatory		= 5;
	public static final int kRspPostCommission  	= 6;
	/**
	 * Codes 7 and 8 have no constant here.
	 */
	public static final int kRspButtonError     	= 9;
	
	public char target;
	public int type;
	public int time;
	public boolean multiple;
	public boolean interrupt;
	
	public static String responseString(int type)
	{
		switch(type)
		{
			case kRspNone: return "None";
			case kRspCorrectResponse: return "Correct Response";
			case kRspCorrectNonresponse: return "Correct Nonresponse";
			case kRspOmission: return "Omission";
			case kRspCommission: return "Commission";
			case kRspAnticipatory: return "Anticipatory";
			case kRspPostCommission: return "Post-commission";
			case kRspButtonError: return "Button Error";
		}
		// An unknown code, such as 7, yields "Bad response (7)" instead of an exception.
		return "Bad response (" + type + ")";
	}
	
	/**
	 * Converts this Tova7Response into a Response. This method throws
	 * an IllegalStateException if the type is None, since Responses have
	 * no such concept.
	 */
	public Response toResponse()
	{
		if(type==kRspNone)
			throw new IllegalStateException("can't construct a Response of type None");
		// At most two times are added, because a multiple response repeats the same time; for
		// example, time 412 with multiple set gives [412, 412].
		final List<Integer> times=new ArrayList<Integer>(2);
		switch(type)
		{
			case kRspCorrectNonresponse:
			case kRspOmission:
			case kRspButtonError:
				break;
				
			default:
				times.add(Integer.valueOf(time));
				if(multiple)
					times.add(Integer.valueOf(time));
				break;
		}
		// The error flag is true only for kRspButtonError.
		return new Response(interrupt, (type == kRspButtonError), times);
	}	
}
