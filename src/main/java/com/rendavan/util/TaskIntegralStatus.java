/*
 * Groups eight TaskIntegral entries, one per named task: signin, headHole, reply, contribute,
 * vote, bind, share and report. Each sits in its own field with a plain getter and setter. Nothing
 * links the entries or checks that they are set, so any field never assigned stays null.
 */
package com.rendavan.util;

public class TaskIntegralStatus {

	/**
	 * The entries are independent; adding a task means adding a field with its own accessor pair.
	 */
	private TaskIntegral signin;

	private TaskIntegral headHole;

	private TaskIntegral reply;

	private TaskIntegral contribute;

	private TaskIntegral vote;

	private TaskIntegral bind;
	
	private TaskIntegral share;
	
	private TaskIntegral report;
	
	public TaskIntegral getSignin() {
		return signin;
	}

	public void setSignin(TaskIntegral signin) {
		this.signin = signin;
	}

	public TaskIntegral getHeadHole() {
		return headHole;
	}

	public void setHeadHole(TaskIntegral headHole) {
		this.headHole = headHole;
	}

	public TaskIntegral getReply() {
		return reply;
	}

	public void setReply(TaskIntegral reply) {
		this.reply = reply;
	}

	public TaskIntegral getContribute() {
		return contribute;
	}

	public void setContribute(TaskIntegral contribute) {
		this.contribute = contribute;
	}

	public TaskIntegral getVote() {
		return vote;
	}

	public void setVote(TaskIntegral vote) {
		this.vote = vote;
	}

	public TaskIntegral getBind() {
		return bind;
	}

	public void setBind(TaskIntegral bind) {
		this.bind = bind;
	}

	public TaskIntegral getShare() {
		return share;
	}

	public void setShare(TaskIntegral share) {
		this.share = share;
	}

	public TaskIntegral getReport() {
		return report;
	}

	public void setReport(TaskIntegral report) {
		this.report = report;
	}

}
