/*
 * Polls for chat updates by posting a conversation event to the event bus every 30 seconds on one
 * background thread, and also lets callers post the same event at once. A single shared instance
 * owns the scheduler and the current task. start() schedules polling and stop() cancels it and
 * shuts the scheduler down. A later start() builds a new scheduler, because a shut-down executor
 * accepts no tasks.
 */
package com.aldevex.chat;

import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.events.EventBusManager;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChatRefresher implements Runnable {

	private static final String TAG = "e";

	private static ChatRefresher instance;

	private ScheduledExecutorService scheduler;
	private Future<?> pollTask;
	private int pollCount = 0;

	public static ChatRefresher getInstance() {
		if (instance == null) {
			instance = new ChatRefresher();
		}

		return instance;
	}

	private ChatRefresher() {
		// do nothing
	}

	public void start() {
		schedule(30);
	}

	public void stop() {
		if (pollTask != null) {
			// Passing true interrupts a poll that is mid-run; shutdownNow below then drops any
			// runs still pending.
			pollTask.cancel(true);
		}
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
	}
	
	public void refresh(boolean sort) {
		// Trigger an immediate refresh
		postRefreshEvent(sort);
	}

	/**
	 * Called by the scheduler on each poll
	 */
	@Override
	public void run() {
		// only run task if it has not been cancelled
		if (pollTask != null && !pollTask.isCancelled()) {
			// Scheduled polls always ask for sorting, while refresh() passes the caller's choice.
			postRefreshEvent(true);
		}
	}

	/**
	 * Post the event
	 */
	private void postRefreshEvent(boolean sort) {
		EventBusManager.post(new ChatConversationEvent(false, true, sort));
	}

	/**
	 * Schedule the polling task
	 */
	private void schedule(int initialDelay) {
		if (scheduler == null || scheduler.isShutdown()) {
			scheduler = new ScheduledThreadPoolExecutor(1);
		}

		// poll every 30 seconds
		int interval = 30;
		
		// Cancels any earlier task so that a second start() does not leave two polls running on
		// the same scheduler.
		if (pollTask != null) {
			pollTask.cancel(false);
		}
		// Fixed delay counts from the end of one run to the start of the next, so start() waits 30
		// seconds and then polls at least 30 seconds apart.
		pollTask = scheduler.scheduleWithFixedDelay(this, initialDelay, interval, TimeUnit.SECONDS);
	}
}
