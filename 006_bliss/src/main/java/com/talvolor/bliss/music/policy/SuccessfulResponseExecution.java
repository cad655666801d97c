/*
 * Immutable Execution that always reports success and no exception. Instances start from costing,
 * which sets no message and uses NullAlbumUpdate.INSTANCE as the update. The message and update
 * methods each return a new copy with one field replaced, so calls can be chained without altering
 * earlier objects.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.util.Option;

public class SuccessfulResponseExecution implements Execution {

	private final int cost;
	private final String msg;
	private final AlbumMapper.AlbumUpdate update;

	private SuccessfulResponseExecution(int cost, String msg, AlbumMapper.AlbumUpdate update) {
		this.cost = cost;
		this.msg = msg;
		this.update = update;
	}
	
	@Override
	public int getCost() {
		return cost;
	}

	@Override
	public String getMessage() {
		return msg;
	}

	@Override
	public State getState() {
		return State.SUCCESS;
	}

	@Override
	public Option<Throwable> getException() {
		return Option.none();
	}

	public static SuccessfulResponseExecution costing(int cost) {
		return new SuccessfulResponseExecution(cost, null, NullAlbumUpdate.INSTANCE);
	}
	
	public SuccessfulResponseExecution message(String msg) {
		return new SuccessfulResponseExecution(cost, msg, update);
	}

	@Override
	public AlbumMapper.AlbumUpdate anyUpdate() {
		return update;
	}
	
	public SuccessfulResponseExecution update(AlbumMapper.AlbumUpdate update) {
		return new SuccessfulResponseExecution(cost, msg, update);
	}
	
	@Override
	public String toString() {
		// The message part is left out when msg is null. For example, costing(3).message("done")
		// gives "Success: done on " followed by the update's latest album and " at the cost of 3".
		return "Success"+ (msg != null ? ": "+ msg: "") +" on "+ (update != null ? update.getLatestAlbum(): "") +" at the cost of "+ cost;
	}
}
