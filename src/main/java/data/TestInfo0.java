/*
 * Keeps the response list exactly as passed and returns it directly, while the parent still
 * derives events from it.
 */
package data;

import java.util.List;

public class TestInfo0 extends TestInfo {

	private List<Response> responses;
	
	@Override
	public void setResponses(List<Response> responses) {
		this.responses = responses;
		super.setResponses(responses);
	}

	@Override
	public List<Response> getResponses() {
		return responses;
	}
	
}
