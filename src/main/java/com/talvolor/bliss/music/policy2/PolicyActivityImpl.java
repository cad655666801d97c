/*
 * An immutable record of one policy step's progress. Every change method builds a new instance
 * rather than altering this one; it copies the other fields and stamps the completion date with
 * the current time. begin starts an in-progress activity with no album or thumbnail, and callers
 * then chain calls such as context, success, error or question. Each construction draws a fresh id
 * from a static counter, so a derived copy gets a new id rather than keeping the original's.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.PolicyActivityResponder;
import com.talvolor.bliss.music.tagged.Tagged;

import java.text.DateFormat;
import java.util.Calendar;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An instance of this class is used to communicate progress on a specific
 * {@link PolicyCommand}, including descriptive text, the success or failure of
 * the command, and user feedback.
 * 
 * 
 */
public final class PolicyActivityImpl implements PolicyActivity {
	/**
	 * The next id to hand out. It is shared by all instances and grows by one per construction, so
	 * ids are "0", "1", "2" and so on in creation order.
	 */
	private static long counter_id = 0;
	private final String id;
	private final Calendar completionDate;
	private final PolicyActivityStatus status;
	private final String summary;
	private final String detail;
	private final Album context;
	private final PolicyActivityResponder responder;
	private final CoverArtLocation thumbnail;
	private boolean answered = false;

	private PolicyActivityImpl(Album t, Calendar completionDate, PolicyActivityStatus status, String summary, String detail, PolicyActivityResponder responder, CoverArtLocation thumbnail) {
		this.id = String.valueOf(counter_id++);
		this.context = t;
		this.completionDate = completionDate;
		this.status = status;
		this.summary = summary;
		this.detail = detail;
		this.responder = responder;
		this.thumbnail = thumbnail;
	}

	public Album getContext() {
		return context;
	}

	public CoverArtLocation getCoverArtLocation() {
		return thumbnail;
	}

	public Calendar getCompletionDate() {
		return completionDate;
	}

	public PolicyActivityStatus getStatus() {
		return status;
	}

	@Override
	public String getSummary() {
		return summary;
	}

	@Override
	public String getDetail() {
		return detail;
	}

	public PolicyActivityImpl success() {
		// Marks completion now; summary, detail, responder, context and thumbnail carry over
		// unchanged.
		return new PolicyActivityImpl(context, Calendar.getInstance(), PolicyActivityStatus.SUCCESS, summary, detail, responder, thumbnail);
	}

	public PolicyActivityImpl error(Throwable e) {
		// The throwable is not stored; the result records only FAILURE and the current time.
		return new PolicyActivityImpl(context, Calendar.getInstance(), PolicyActivityStatus.FAILURE, summary, detail, responder, thumbnail);
	}

	public static <T extends Tagged> PolicyActivityImpl begin(String summary, String detail) {
		// Starts with a null context and thumbnail but a NullPolicyActivityResponder, so
		// getResponder is non-null before withResponder is ever called.
		return new PolicyActivityImpl(null, Calendar.getInstance(), PolicyActivityStatus.IN_PROGRESS, summary, detail, new NullPolicyActivityResponder(), null);
	}

	public PolicyActivityImpl setDetail(String detail) {
		// Like every change method here, returns a copy and leaves this instance untouched, so
		// callers must keep the returned value.
		return new PolicyActivityImpl(context, Calendar.getInstance(), status, summary, detail, responder, thumbnail);
	}

	public PolicyActivityImpl setSummary(String summary) {
		return new PolicyActivityImpl(context, Calendar.getInstance(), status, summary, detail, responder, thumbnail);
	}

	public PolicyActivityImpl withResponder(PolicyActivityResponder responder) {
		return new PolicyActivityImpl(context, Calendar.getInstance(), status, summary, detail, responder, thumbnail);
	}

	private PolicyActivityImpl setStatus(PolicyActivityStatus status) {
		return new PolicyActivityImpl(context, Calendar.getInstance(), status, summary, detail, responder, thumbnail);
	}

	public PolicyActivityImpl setThumbnail(CoverArtLocation thumbnail) {
		return new PolicyActivityImpl(context, Calendar.getInstance(), status, summary, detail, responder, thumbnail);
	}

	public PolicyActivityImpl context(Album t) {
		return new PolicyActivityImpl(t, Calendar.getInstance(), status, summary, detail, responder, thumbnail);
	}

	public PolicyActivityImpl inProgress() {
		return new PolicyActivityImpl(context, Calendar.getInstance(), PolicyActivityStatus.IN_PROGRESS, summary, detail, responder, thumbnail);
	}

	@Override
	public String toString() {
		// Every constructor call in this class passes Calendar.getInstance(), so completionDate is
		// never null here. It is formatted with the default locale's date format.
		return new ToStringBuilder(this).append(status).append(DateFormat.getInstance().format(completionDate.getTime())).append(summary).append(detail).toString();
	}

	public PolicyActivityResponder getResponder() {
		return responder;
	}

	public PolicyActivityImpl question(String questionText, PolicyActivityResponder responder) {
		// Three copies are built in turn: status, then summary, then responder. If this activity
		// has id 4 and nothing else is created meanwhile, the copies get ids 5 and 6 and the
		// returned one gets 7.
		return setStatus(PolicyActivityStatus.QUESTION).setSummary(questionText).withResponder(responder);
	}

	public String getId() {
		return id;
	}
}
