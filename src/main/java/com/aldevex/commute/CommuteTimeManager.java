/*
 * Keeps the single list of up to three commute entries, loaded from CommuteTimeStore when the
 * instance is built, and writes every add, update and removal back to that store. Refreshing an
 * entry either reposts its stored areas as an Apply event on EventBusManager or starts an Inrix or
 * WalkScore task, chosen by type and brand config; the task reports back through the
 * CommuteLoadListener callbacks here. The pendingLoads counter pairs each started task with its
 * success or failure callback, and it decides when to show the loading toast and when an Apply
 * event carries the notify flag. The active flag, set by updateActiveState, gates all refreshes.
 */
package com.aldevex.commute;

import android.content.res.Resources;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.tasks.CommuteAreaTask;
import com.aldevex.commute.tasks.InrixCommuteTask;
import com.aldevex.commute.tasks.WalkScoreCommuteTask;
import com.aldevex.config.AppConfig;
import com.aldevex.events.CommuteTimeEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.ArrayList;
import java.util.List;

public class CommuteTimeManager implements CommuteLoadListener {
	private static final String LOG_TAG = "b";

	/**
	 * Creates the instance on first use; the constructor reads AppConfig, app resources and stored
	 * entries, so those must be ready before the first call.
	 */
	public static CommuteTimeManager getInstance() {
		if (sInstance == null) {
			sInstance = new CommuteTimeManager();
		}
		return sInstance;
	}
	/**
	 * Null until onAuthToken delivers a token; each Inrix task started afterwards receives the
	 * latest value.
	 */
	private String authToken = null;
	private List<CommuteTime> commuteTimes;
	private final String inrixVendorId;
	private final String inrixConsumerId;
	private final boolean inrixEnabled;
	/**
	 * Tasks started by fetchCommuteTime minus the success and failure callbacks received so far;
	 * above zero means loads are still running.
	 */
	private int pendingLoads;
	private static CommuteTimeManager sInstance;
	private final String walkScoreApiKey;
	private final boolean walkScoreEnabled;

	/**
	 * Written only by updateActiveState, so refreshCommuteTimes and refreshCommuteTime do nothing
	 * until that method has run.
	 */
	private boolean active;

	private CommuteTimeManager() {
		final AppConfig config = AppConfig.getInstance();
		this.inrixEnabled = config.getBoolean("mraEnableCommuteTimeInrix");
		this.walkScoreEnabled = config.getBoolean("mraEnableCommuteTimeWalkScore");
		final Resources resources = BaseApplication.getAppResources();
		// Credentials are read only for enabled providers and stay null otherwise.
		this.inrixVendorId = this.inrixEnabled ? resources.getString(R.string.inrix_vendor_id) : null;
		this.inrixConsumerId = this.inrixEnabled ? resources.getString(R.string.inrix_consumer_id) : null;
		this.walkScoreApiKey = this.walkScoreEnabled ? resources.getString(R.string.walkscore_api_key) : null;
		this.commuteTimes = CommuteTimeStore.getInstance().loadCommuteTimes();
	}

	public List<CommuteTime> getCommuteTimes() {
		return this.commuteTimes;
	}

	/**
	 * The enabled entries whose areas are loaded, in index order.
	 */
	public List<CommuteTime> getActiveCommuteTimes() {
		final List<CommuteTime> active = new ArrayList<>();
		for (final CommuteTime commuteTime : this.commuteTimes) {
			if ((commuteTime != null) && commuteTime.isEnabled() && commuteTime.hasData()) {
				active.add(commuteTime);
			}
		}
		return active;
	}

	/**
	 * Whether entries of this type can be loaded: its provider is enabled in the brand config.
	 */
	public boolean isTypeEnabled(final CommuteType type) {
		// Applies the same rule that fetchCommuteTime uses to pick a task.
		return (this.inrixEnabled && CommuteType.isInrixType(type)) || (this.walkScoreEnabled && CommuteType.isWalkScoreType(type));
	}

	public void removeCommuteTime(final CommuteTime commuteTime) {
		if (commuteTime != null) {
			// Later entries move down one index so that indices stay equal to list positions and
			// to store slots; removing index 0 of three turns indices 1 and 2 into 0 and 1.
			for (int i = commuteTime.getIndex() + 1; i < this.commuteTimes.size(); i++) {
				final CommuteTime next = this.commuteTimes.get(i);
				if (next != null) {
					next.setIndex(next.getIndex() - 1);
				}
			}
			this.commuteTimes.remove(commuteTime);
			postClearEvent(commuteTime);
			updateActiveState();
			// A full rewrite clears all old slots first, so the slot left empty by the shift is
			// dropped.
			CommuteTimeStore.getInstance().saveCommuteTimes(this.commuteTimes);
		}
	}

	public void updateCommuteTime(final CommuteTime commuteTime) {
		// The entry's index must already be a list position; it replaces the element there and
		// only that slot is saved.
		if ((commuteTime != null) && (this.commuteTimes.size() > commuteTime.getIndex())) {
			this.commuteTimes.remove(commuteTime.getIndex());
			this.commuteTimes.add(commuteTime.getIndex(), commuteTime);
			commuteTime.markChanged();
			CommuteTimeStore.getInstance().saveCommuteTime(commuteTime);
		}
	}

	public boolean addCommuteTime(final CommuteTime commuteTime) {
		// Only indices 0 to 2 are accepted and an entry equal to one already listed is rejected;
		// accepted entries are appended to the end of the list, not inserted at their index.
		if ((commuteTime.getIndex() > -1) && (commuteTime.getIndex() < 3) && !this.commuteTimes.contains(commuteTime)) {
			this.commuteTimes.add(commuteTime);
			CommuteTimeStore.getInstance().saveCommuteTime(commuteTime);
			return true;
		}
		return false;
	}

	public void clearCommuteTimes() {
		// Walks from the end so that each removal leaves the positions still to visit unchanged;
		// every removal posts its own Clear event and saves.
		for (int i = this.commuteTimes.size() - 1; i >= 0; i--) {
			removeCommuteTime(this.commuteTimes.get(i));
		}
	}

	public void resetCommuteTimes() {
		// Only flags the entries as changed; nothing is saved or posted here.
		for (int i = this.commuteTimes.size() - 1; i >= 0; i--) {
			final CommuteTime commuteTime = this.commuteTimes.get(i);
			if (commuteTime != null) {
				commuteTime.markChanged();
			}
		}
	}

	@Override
	public void onAuthToken(final String authToken) {
		setAuthToken(authToken);
	}

	@Override
	public void onPolygonsLoaded(final CommuteTime commuteTime, final List<CoordinateRegionPolygon> commuteAreaPolygons) {
		// The count drops before postApplyEvent runs, so only the last load still in flight posts
		// with notify set.
		adjustPendingLoads(false);
		if (commuteTime != null) {
			commuteTime.setPolygons(commuteAreaPolygons);
			// No-op when a refresh fetched an entry that is already listed; the save below still
			// stores the new polygons.
			addCommuteTime(commuteTime);
			CommuteTimeStore.getInstance().saveCommuteTime(commuteTime);
			postApplyEvent(commuteTime);
			// Set after posting so that postApplyEvent still sees the entry as not loaded when its
			// first data arrives.
			commuteTime.setLoaded(true);
		}
	}

	/**
	 * A failed load releases its pending count and tells the user.
	 */
	@Override
	public void onLoadFailed(CommuteTime commuteTime) {
		adjustPendingLoads(false);
		Toast.makeText(BaseApplication.getInstance(), "Commute data could not be loaded.", Toast.LENGTH_SHORT).show();
	}

	public void updateActiveState() {
		for (final CommuteTime commuteTime : this.commuteTimes) {
			// One enabled entry is enough to make the manager active; with none, it goes inactive
			// and posts an event built from null and false.
			if ((commuteTime != null) && commuteTime.isEnabled()) {
				setActive(true);
				return;
			}
		}
		setActive(false);
		EventBusManager.post(new CommuteTimeEvent(null, false));
	}

	public CoordinateRegion getBoundingRegion() {
		if (this.commuteTimes != null) {
			// The starting bounds lie outside every valid latitude and longitude, so the first
			// entry with a region replaces all four values.
			double minLat = 181;
			double minLon = 181;
			double maxLat = -181;
			double maxLon = -181;
			for (final CommuteTime commuteTime : this.commuteTimes) {
				CoordinateRegionMinMax mm = commuteTime.getRegionMinMax();
				if (mm != null) {
					if (minLat > mm.getMinLatitude()) {
						minLat = mm.getMinLatitude();
					}
					if (maxLat < mm.getMaxLatitude()) {
						maxLat = mm.getMaxLatitude();
					}
					if (minLon > mm.getMinLongitude()) {
						minLon = mm.getMinLongitude();
					}
					if (maxLon < mm.getMaxLongitude()) {
						maxLon = mm.getMaxLongitude();
					}
				}
			}
			return new CoordinateRegionMinMax(minLat, minLon, maxLat, maxLon);
		}
		return null;
	}

	protected void setAuthToken(final String authToken) {
		this.authToken = authToken;
	}

	protected boolean isLoading() {
		return this.pendingLoads > 0;
	}

	protected void adjustPendingLoads(final boolean increment) {
		if (increment) {
			this.pendingLoads++;
		} else {
			this.pendingLoads--;
		}
	}

	protected void setActive(final boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}

	public void refreshCommuteTimes() {
		if (this.active) {
			for (final CommuteTime commuteTime : this.commuteTimes) {
				refreshCommuteTime(commuteTime);
			}
		}
	}

	public void refreshCommuteTime(final CommuteTime commuteTime) {
		// A listed entry that already has data is reposted without a network call; an unlisted
		// entry or one without data is fetched. A disabled entry, a null one, or an inactive
		// manager gets a Clear event instead.
		if ((commuteTime != null) && commuteTime.isEnabled() && this.active) {
			if (this.commuteTimes.contains(commuteTime) && commuteTime.hasData()) {
				postApplyEvent(commuteTime);
			} else {
				fetchCommuteTime(commuteTime);
			}
		} else {
			postClearEvent(commuteTime);
		}
	}

	protected void fetchCommuteTime(final CommuteTime commuteTime) {
		// The toast appears only when no other load is running, so parallel refreshes show it
		// once.
		if (!isLoading()) {
			Toast.makeText(BaseApplication.getInstance(), "Loading commute data now...", Toast.LENGTH_SHORT).show();
		}
		final CommuteType type = commuteTime.getType();
		// Inrix is tried first when a type matches both providers.
		if (this.inrixEnabled && CommuteType.isInrixType(type)) {
			new InrixCommuteTask(this.inrixVendorId, this.inrixConsumerId, this.authToken, this).execute(commuteTime);
		} else if (this.walkScoreEnabled && CommuteType.isWalkScoreType(type)) {
			new WalkScoreCommuteTask(this.walkScoreApiKey, this).execute(commuteTime);
		} else {
			// Returning before the increment keeps pendingLoads in step, since no task means no
			// callback.
			return;
		}
		adjustPendingLoads(true);
	}

	public CommuteAreaTask fetchCommuteArea(final CommuteTime commuteTime, final Coordinate coordinate, final CommuteAreaCallback commuteAreaCallback) {
		// Gets every provider credential at once and is not counted in pendingLoads; results go to
		// the given callback, not to this manager.
		final CommuteAreaTask task = new CommuteAreaTask(this.inrixVendorId, this.inrixConsumerId, this.authToken, this.walkScoreApiKey, coordinate, commuteAreaCallback);
		task.execute(commuteTime);
		return task;
	}

	protected void postApplyEvent(final CommuteTime commuteTime) {
		// Notify is set only for an entry's first data and only when no other load is still
		// pending.
		final boolean notify = !commuteTime.isLoaded() && !isLoading();
		EventBusManager.post(new CommuteTimeEvent(CommuteTimeEvent.State.Apply, notify, commuteTime));
	}

	protected void postClearEvent(final CommuteTime commuteTime) {
		EventBusManager.post(new CommuteTimeEvent(CommuteTimeEvent.State.Clear, false, commuteTime));
	}

}
