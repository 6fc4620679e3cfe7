/*
 * Keeps an in-memory spatial index of records and persists it to a private app file, a bundled
 * gzip resource and a serialized detail cache. bucketSlots maps each record id to a 3-byte slot
 * number, and each slot is a 14-byte record inside a 14000-byte block. Buckets are byte arrays
 * kept sorted by a 4-byte cell key, each listing the slots in that cell, and dataBuffer is a stack
 * of free slot numbers. configure must run before load, because load reads directly into the
 * bucketSlots array that configure sizes. open must run before the annotation methods, because it
 * creates detailCache.
 */
package com.aldevex.search;

import android.content.Context;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.util.DetailCache;
import com.aldevex.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class GeocodeCache {

	/**
	 * When set before open, open starts from an empty index instead of reading any file or
	 * resource.
	 */
	private boolean skipLoad = false;
	/**
	 * Set only when open fell back to the bundled resource and it loaded.
	 */
	private boolean detailsLoaded = false;
	private boolean open = false;

	private static String databaseFileName = "geocodecache.sqlite";

	private Context context;

	private boolean openHouseOption;
	private boolean hasFeatured;
	private int idBits;
	private int rangesEncodedBits;
	private int activeOrSoldBits;

	/**
	 * Read from the file header, and compared by open against getCacheVersion to decide whether
	 * the stored file is stale.
	 */
	private int serialNumber;
	/**
	 * Three bytes per record id, so 2^idBits ids; bytes of 0xFF make an entry read 0xFFFFFF, which
	 * marks the id as unused.
	 */
	private byte[] bucketSlots;
	private int bucketCount;
	/**
	 * The first entryCount entries are kept sorted by the key at offset 0; each bucket has a
	 * 2-byte slot count at offset 4 and 3-byte slots from offset 6, with spare capacity after
	 * them.
	 */
	private byte[][] buckets;
	private int entryCount;
	/**
	 * Stack of free slot numbers, 3 bytes each; dataOffset is the byte length of the stack, not an
	 * entry count.
	 */
	private byte[] dataBuffer;
	private int dataOffset;
	/**
	 * Each block holds 1000 records of 14 bytes.
	 */
	private byte[][] blocks;

	private boolean dirty;
	private boolean annotationsDirty;

	private DetailCache detailCache;

	private static final String logTag = "i";

	public GeocodeCache(BaseApplication application) {
		super();

		context = application.getApplicationContext();
		configure(AppConfig.getInstance());
	}

	public synchronized void configure(AppConfig appConfig) {
		idBits = appConfig.getInt("mraIdBits");
		openHouseOption = appConfig.getBoolean("mraSearchCriteriaOpenHouseOption");
		rangesEncodedBits = appConfig.getInt("mraRangesEncodedBits");
		activeOrSoldBits = appConfig.getInt("mraActiveOrSoldBits");
		hasFeatured = appConfig.getBoolean("mraHasFeatured");

		// For example, idBits 16 gives 65536 ids and a bucketSlots array of 196608 bytes.
		bucketCount = (1 << idBits);
		bucketSlots = new byte[bucketCount * 3];
		dataBuffer = new byte[0];

		resetState();
	}

	public synchronized void resetState() {
		Logger.debug(logTag, "blankSlate() was called");

		serialNumber = 0;
		Arrays.fill(bucketSlots, (byte) 0xFF);
		entryCount = 0;
		// Starts with room for 1000 buckets; createBucket grows the array by 100 when it is full.
		buckets = new byte[1000][];
		dataOffset = 0;
		// dataBuffer keeps its bytes, but with dataOffset at 0 they are treated as an empty free
		// stack.
		blocks = new byte[0][];
		dirty = false;
	}

	public boolean isOpen() {
		return this.open;
	}

	/**
	 * Reads the gzip-compressed raw resource through load. Any exception is logged and reported as
	 * false, and by then load may already have overwritten part of the state, so open calls
	 * resetState on failure.
	 */
	public synchronized boolean loadPrimary() throws IOException {
		boolean success = false;
		InputStream inputStream = context.getResources().openRawResource(
				AppResources.RawResources.geocodecache_db);

		if (inputStream != null) {
			BufferedCacheReader reader = null;
			try {
				reader = new BufferedCacheReader(new GZIPInputStream(inputStream));
				load(reader);
				success = true;
			} catch (Exception e) {
				Logger.error(logTag, "Exception loading primary geocodecache", e);
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Exception e) {
				}
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}

		return success;
	}

	/**
	 * Picks the data source in order: an empty index if skipLoad is set, otherwise the stored
	 * file, with the bundled resource as fallback. For example, a stored serial of 5 and a
	 * resource version of 7 makes loadPrimary true, so the resource replaces what was just read. A
	 * missing or unreadable file also falls back, and a failed fallback leaves an empty index. A
	 * second call is ignored until close clears the open flag.
	 */
	public synchronized void open() throws IOException {
		Logger.debug(logTag, "Starting database open(): " + open + " "
				+ blocks.length);
		if (open) {
			return;
		}

		// delete prior versions of the sqlite db
		File sqliteFile = context.getDatabasePath(databaseFileName);

		if (sqliteFile != null && sqliteFile.exists()) {
			sqliteFile.delete();
		}

		boolean loadPrimary = false;

		if (skipLoad) {
			resetState();
			loadPrimary = false;
		} else {
			try {
				BufferedCacheReader reader = new BufferedCacheReader(
						context.openFileInput("mradb"));
				try {
					load(reader);

					// If the app was updated, make sure we don't use the old
					// data file
					loadPrimary = this.getCacheVersion() > this
							.getSerialNumber();

				} catch (Exception e) {
					Logger.error(logTag, "Error loading property data");
					loadPrimary = true;
				} finally {
					try {
						if (reader != null)
							reader.close();
					} catch (Exception e) {
					}
				}
			} catch (FileNotFoundException e) {
				loadPrimary = true;
			}
		}

		if (loadPrimary) {
			if (!loadPrimary())
				resetState();
			else
				this.detailsLoaded = true;

		} else {
			this.detailsLoaded = false;
		}

		loadDetailCache();

		open = true;
		Logger.debug(logTag, "Finished database open(): " + detailsLoaded + " "
				+ blocks.length);
	}

	/**
	 * Rewrites the private file through writeTo and returns false when it cannot be opened or
	 * written; an error on close is only logged and does not change the result.
	 */
	public synchronized boolean save() {
		Logger.debug(logTag, "Starting database save(): " + blocks.length);
		CacheWriter cacheWriter = null;
		boolean isSuccess = true;
		try {
			cacheWriter = new BufferedCacheWriter(context.openFileOutput(
					"mradb", Context.MODE_PRIVATE));
			writeTo(cacheWriter);
		} catch (FileNotFoundException exception) {
			Logger.error(logTag, "Could not open property database file", exception);
			isSuccess = false;
		} catch (IOException exception) {
			Logger.error(logTag, "Error writing property database file", exception);
			isSuccess = false;
		} finally {
			try {
				if (cacheWriter != null) {
					cacheWriter.close();
				}
			} catch (IOException exception) {
				Logger.error(logTag, "Error closing property database file",
						exception);
			}
		}

		Logger.debug(logTag, "Finished database save(): " + blocks.length + " "
				+ isSuccess);

		return isSuccess;
	}

	public synchronized void deleteDatabase() throws IOException {
		Logger.debug(logTag, "Removing property database");

		boolean deleted = context.deleteFile("mradb");

		Logger.debug(logTag, "Deleted? " + deleted);
	}

	/**
	 * Writes the index only when it has changed and the detail cache only when an annotation has
	 * changed; after this, open reads the data again.
	 */
	public synchronized void close() throws IOException {
		if (open) {
			if (isDirty()) {
				save();
				setDirty(false);
			}
			if (isAnnotationsDirty()) {
				saveDetailCache();
			}
			open = false;
		}
	}

	public final int getSerialNumber() {
		return serialNumber;
	}

	public final void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
		Logger.debug(logTag,
				"setCurrentSerialNumber(): " + this.serialNumber);
	}

	/**
	 * No bounds check; an id at or beyond blocks.length throws.
	 */
	public final byte[] getBlock(int blockId) {
		return blocks[blockId];
	}

	public String getSearchSource() {
		return AppConfig.getInstance().getString("mraListingUrl");
	}

	public final synchronized HomeAnnotation getAnnotation(int recordId) {
		return detailCache.get(recordId);
	}

	public final boolean isOpenHouseOption() {
		return openHouseOption;
	}

	public final boolean hasFeatured() {
		return hasFeatured;
	}

	public final int getIdBits() {
		return idBits;
	}

	public final int getRangesEncodedBits() {
		return rangesEncodedBits;
	}

	public final int getActiveOrSoldBits() {
		return activeOrSoldBits;
	}

	public boolean isAnnotationsDirty() {
		return annotationsDirty;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isDetailsLoaded() {
		return detailsLoaded;
	}

	public void setSkipLoad(boolean skipLoad) {
		this.skipLoad = skipLoad;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public synchronized void addAnnotation(HomeAnnotation annotation) {
		annotationsDirty = true;
		detailCache.put(annotation.getRecordId(), annotation);
	}

	/**
	 * The header has two forms: a first int of all ones is a marker followed by a 2-byte format
	 * version and the serial, otherwise that int is the serial itself (format 1). The bucketSlots
	 * read uses the length set by configure, so the data must match the current idBits. Format 1
	 * stores the bucket count as a short and later formats as an int.
	 */
	protected synchronized void load(CacheReader cache) throws IOException {
		Logger.debug(logTag, "Starting database load(): " + cache.toString());
		int sizeOfInt = 4;
		int sizeOfShort = 2;
		byte[] intBuffer = new byte[sizeOfInt];
		byte[] shortBuffer = new byte[sizeOfShort];
		int readLength;
		int cacheFormatVersion = 1;

		// read the header information
		cache.readFully(intBuffer);
		int firstInt = ByteCodec.readInt(intBuffer, 0);
		if (firstInt == 0xFFFFFFFF) {
			cache.readFully(shortBuffer);
			cacheFormatVersion = ByteCodec.readShort(shortBuffer, 0);
			cache.readFully(intBuffer);
			serialNumber = ByteCodec.readInt(intBuffer, 0);
		} else {
			serialNumber = firstInt;
		}
		Logger.debug(logTag, "load() - Current serial number: " + serialNumber);

		// read remaining arrays
		cache.readFully(bucketSlots);

		if (cacheFormatVersion == 1) {
			cache.readFully(shortBuffer);
			entryCount = ByteCodec.readShort(shortBuffer, 0);
		} else {
			cache.readFully(intBuffer);
			entryCount = ByteCodec.readInt(intBuffer, 0);
		}
		// The 100 spare entries let createBucket insert without growing the array at once.
		buckets = new byte[entryCount + 100][];
		for (int i = 0; i < entryCount; i++) {
			readLength = cache.readInt();
			buckets[i] = new byte[readLength];
			cache.readFully(buckets[i]);
		}

		dataOffset = cache.readInt();

		// The free stack is loaded exactly full, so the next removeRecord grows it by 1200 bytes
		// first.
		dataBuffer = new byte[dataOffset];
		cache.readFully(dataBuffer);

		cache.readFully(shortBuffer);

		readLength = ByteCodec.readShort(shortBuffer, 0);

		blocks = new byte[readLength][];

		for (int i = 0; i < blocks.length; i++) {
			// Every block is read as exactly 14000 bytes.
			blocks[i] = new byte[14000];
			cache.readFully(blocks[i]);
		}

		dirty = false;
		Logger.debug(logTag, "Finished database load(): " + readLength + " "
				+ blocks.length);
	}

	// saves the in memory cache to the database file
	protected synchronized void writeTo(CacheWriter cache) throws IOException {
		// Always writes the format-2 marker, so load then reads the bucket count as an int.
		cache.write(ByteCodec.writeInt(0xFFFFFFFF, null, 0));
		cache.write(ByteCodec.writeShort(2, null, 0));
		cache.write(ByteCodec.writeInt(serialNumber, null, 0));
		cache.write(bucketSlots);
		cache.write(ByteCodec.writeInt(entryCount, null, 0));
		for (int i = 0; i < entryCount; i++) {
			// Only the used part is written: 6 header bytes plus 3 per slot, for example 18 bytes
			// for a count of 4; spare capacity is dropped.
			int count = ByteCodec.readShort(buckets[i], 4);
			cache.write(buckets[i], 0, 6 + count * 3);
		}
		cache.write(dataBuffer, 0, dataOffset);

		cache.write(ByteCodec.writeShort(blocks.length, null, 0));

		for (int i = 0; i < blocks.length; i++) {
			cache.write(blocks[i]);
		}

		dirty = false;
	}

	/**
	 * Any failure (missing file, corrupt data, wrong class) leaves a new empty DetailCache, so
	 * detailCache is never null after this returns.
	 */
	protected synchronized boolean loadDetailCache() {
		boolean success = true;
		File detailFileLoc = new File(context.getCacheDir(), "mradbdetail");
		ObjectInputStream objectInput = null;

		try {
			objectInput = new ObjectInputStream(new BufferedInputStream(
					new FileInputStream(detailFileLoc)));
			detailCache = (DetailCache) objectInput.readObject();
		} catch (Exception ex) {
			success = false;
		} finally {
			try {
				if (objectInput != null) {
					objectInput.close();
				}
			} catch (IOException ex) {
			}
		}
		if (!success) {
			detailCache = new DetailCache();
		}
		return success;
	}

	/**
	 * The file is deleted and recreated before writing. If writing fails, the in-memory
	 * annotations are replaced by an empty cache, and the dirty flag is cleared either way.
	 */
	protected synchronized boolean saveDetailCache() {
		if (!annotationsDirty)
			return true;

		boolean success = true;

		File detailFileLoc = new File(context.getCacheDir(), "mradbdetail");
		ObjectOutputStream objectOutput = null;
		try {
			detailFileLoc.delete();
			detailFileLoc.createNewFile();

			objectOutput = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(detailFileLoc)));
			objectOutput.writeObject(detailCache);

		} catch (Exception ex) {
			success = false;
		} finally {
			try {
				if (objectOutput != null) {
					objectOutput.close();
				}
			} catch (IOException ex) {
			}
		}
		if (!success) {
			detailCache = new DetailCache();
		}
		annotationsDirty = false;

		return success;
	}

	private int cachedVersion = -1;

	protected int getCacheVersion() {

		// -1 means not read yet or unavailable; a missing or non-numeric resource is retried on
		// each call, and open then keeps any stored file whose serial is -1 or more.
		if (cachedVersion == -1) {
			try {
				Logger.debug(logTag,
						"geocodecache_version: "
								+ Integer
										.parseInt(context
												.getString(AppResources.StringResources.geocodecache_version)));

				cachedVersion = Integer
						.parseInt(context
								.getString(AppResources.StringResources.geocodecache_version));

			} catch (Exception e) {
				// version stays -1 when the resource is missing or invalid
			}
		}

		return cachedVersion;
	}

	/**
	 * Binary search over the first entryCount buckets by their key at offset 0, which needs the
	 * order createBucket keeps. Returns the index, or -(insertion point + 1): for keys 10, 20 and
	 * 30, searching 25 returns -3.
	 */
	protected int findBucket(int bucketKey) {
		int low = 0;
		int high = entryCount - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int midKey = ByteCodec.readInt(buckets[mid], 0);
			if (midKey < bucketKey) {
				low = mid + 1;
			} else if (midKey > bucketKey) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return -(low + 1);
	}

	protected boolean hasBucket(int bucketKey) {
		int bucketId = findBucket(bucketKey);
		return bucketId >= 0;
	}

	/**
	 * For each whole-degree cell the region touches, builds keys the same way as packKey and
	 * returns only those with an existing bucket. For example, minLat 40.3 has the fraction 19661,
	 * and 19661 >> 11 is 9, so the first row of cells starts at sub-row 9.
	 */
	protected List<Integer> cellsFor(CoordinateRegion region) {
		List<Integer> results = new ArrayList<Integer>();

		double minLat, minLng, maxLat, maxLng;
		int colLat, colLng, bucketKey;

		minLat = region.getMinLatitude();
		minLng = region.getMinLongitude();
		maxLat = region.getMaxLatitude();
		maxLng = region.getMaxLongitude();

		// Math.floor rounds negative coordinates down, so -73.2 lands in cell -74.
		int cellLatOuterBegin = (int) Math.floor(minLat);
		int cellLngOuterBegin = (int) Math.floor(minLng);
		int cellLatOuterEnd = (int) Math.floor(maxLat);
		int cellLngOuterEnd = (int) Math.floor(maxLng);

		for (int cellLatOuter = cellLatOuterBegin; cellLatOuter <= cellLatOuterEnd; cellLatOuter++) {
			for (int cellLngOuter = cellLngOuterBegin; cellLngOuter <= cellLngOuterEnd; cellLngOuter++) {
				bucketKey = cellKey(cellLatOuter, cellLngOuter);

				// each degree is split into 32 x 32 sub-cells of 2048 fraction units
				int cellLatInnerBegin = 0;
				int cellLngInnerBegin = 0;
				int cellLatInnerEnd = 31;
				int cellLngInnerEnd = 31;

				if (cellLatOuter == cellLatOuterBegin) {
					colLat = ((encodeFraction(minLat) & ~0x7ff) >> 11);
					cellLatInnerBegin = colLat;
					cellLatInnerEnd = 31;
				} else if (cellLatOuter == cellLatOuterEnd) {
					colLat = ((encodeFraction(maxLat) & ~0x7ff) >> 11);
					cellLatInnerBegin = 0;
					cellLatInnerEnd = colLat;
				}

				if (cellLngOuter == cellLngOuterBegin) {
					colLng = ((encodeFraction(minLng) & ~0x7ff) >> 11);
					cellLngInnerBegin = colLng;
					cellLngInnerEnd = 31;
				} else if (cellLngOuter == cellLngOuterEnd) {
					colLng = ((encodeFraction(maxLng) & ~0x7ff) >> 11);
					cellLngInnerBegin = 0;
					cellLngInnerEnd = colLng;
				}

				for (int cellLatInner = cellLatInnerBegin; cellLatInner <= cellLatInnerEnd; cellLatInner++) {
					// encodeFraction rounds a fraction within half a unit of 1 up to 65536, which
					// gives sub-index 32; that index is skipped here.
					if ((cellLatInner & 0x1f) != cellLatInner) {
						continue;
					}
					for (int cellLngInner = cellLngInnerBegin; cellLngInner <= cellLngInnerEnd; cellLngInner++) {
						if ((cellLngInner & 0x1f) != cellLngInner) {
							continue;
						}
						int key = cellLatInner << 21 | bucketKey
								| cellLngInner << 16;
						if (hasBucket(key)) {
							results.add(key);
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Returns -1 if the key already exists. Otherwise it inserts an empty bucket at the sorted
	 * position and shifts later buckets up; the initial 30 bytes hold (30 - 6) / 3 = 8 slots.
	 */
	protected int createBucket(int bucketKey) {
		int bucketId = findBucket(bucketKey);
		if (bucketId >= 0) {
			return -1;
		}
		bucketId = -bucketId - 1;
		byte[] bucket;
		if (entryCount == buckets.length) {
			synchronized (this) {
				byte[][] newBuckets = new byte[buckets.length + 100][];
				System.arraycopy(buckets, 0, newBuckets, 0, entryCount);
				buckets = newBuckets;
			}
		}
		synchronized (this) {
			bucket = new byte[30];
			ByteCodec.writeInt(bucketKey, bucket, 0);
			ByteCodec.writeShort(0, bucket, 4);
			System.arraycopy(buckets, bucketId, buckets, bucketId + 1,
					entryCount - bucketId);
			buckets[bucketId] = bucket;
			entryCount += 1;
		}
		dirty = true;
		return bucketId;
	}

	/**
	 * A missing key gets a new empty bucket, so even a plain lookup can add an entry and set
	 * dirty.
	 */
	public byte[] getBucket(int bucketKey) {
		int bucketId = findBucket(bucketKey);
		if (bucketId < 0) {
			bucketId = createBucket(bucketKey);
		}
		byte[] bucket = buckets[bucketId];
		return bucket;
	}

	/**
	 * Pops the top free slot. When the stack is empty, it appends a block, pushes that block's
	 * 1000 slot numbers and calls itself again. For example, with 2 blocks the new block's ids are
	 * 2000 to 2999, pushed in ascending order, so 2999 is returned first.
	 */
	public int allocateSlot() {
		if (dataOffset >= 3) {
			dataOffset -= 3;
			return ByteCodec.readInt24(dataBuffer, dataOffset);
		}
		synchronized (this) {
			byte[] block = new byte[14000];
			byte[][] newBlocks = new byte[blocks.length + 1][];
			System.arraycopy(blocks, 0, newBlocks, 0, blocks.length);
			newBlocks[blocks.length] = block;
			blocks = newBlocks;

			// dataOffset is 0 at this point, so 3000 bytes fit all 1000 pushes.
			if (dataBuffer.length < 3000) {
				dataBuffer = new byte[3000];
			}
			// slots of the newly added block
			int id = (blocks.length - 1) * 1000;
			for (int i = 0; i < 1000; i++) {
				ByteCodec.writeInt24(id + i, dataBuffer, dataOffset);
				dataOffset += 3;
			}
			dirty = true;
		}
		return allocateSlot();
	}

	/**
	 * Returns the number of used ids and the XOR of their indexes masked to idBits; for example,
	 * ids 3 and 5 in use give {2, 6}.
	 */
	public int[] getOccupancy() {
		int length = bucketSlots.length / 3;
		int count = 0;
		int check = 0;
		for (int i = 0; i < length; i++) {
			if (ByteCodec.readInt24(bucketSlots, i * 3) != 0x00FFFFFF) {
				count += 1;
				check ^= i;
			}
		}
		return new int[] { count, check & ((1 << idBits) - 1) };
	}

	/**
	 * Writes the record into a freshly allocated slot, maps the id to that slot, and appends the
	 * slot to the bucket for bucketKey. Slot 1234 starts at byte 17276, which is block 1 at offset
	 * 3276.
	 */
	public synchronized int addRecord(int recordId, int bucketKey, int latFrac,
			int lngFrac, int flags) {
		int slot = this.allocateSlot();
		int blockId = (slot * 14) / 14000;
		int blockOffset = (slot * 14) % 14000;

		byte[] block = blocks[blockId];

		// store the Property object
		ByteCodec.writeInt24(recordId, block, blockOffset + 0);
		// Record layout: 3-byte record id at +0, 4-byte bucket key at +3, latitude and longitude
		// fractions as shorts at +7 and +9, 3-byte flags at +11.
		ByteCodec.writeInt(bucketKey, block, blockOffset + 3);
		ByteCodec.writeShort(latFrac, block, blockOffset + 7);
		ByteCodec.writeShort(lngFrac, block, blockOffset + 9);
		ByteCodec.writeInt24(flags, block, blockOffset + 11);

		// recordId must be below 2^idBits or the write falls outside bucketSlots.
		ByteCodec.writeInt24(slot, bucketSlots, recordId * 3);
		int count, max;
		byte[] bucket = getBucket(bucketKey);
		count = ByteCodec.readShort(bucket, 4);
		max = (bucket.length - 6) / 3;
		// Doubles the bucket until there is room: a 30-byte bucket holds 8 slots, so the 9th grows
		// it to 60 bytes (18 slots). The new array replaces the old one in buckets.
		while (count >= max) {
			int bucketId = findBucket(bucketKey);
			if (bucketId < 0) {
				bucketId = createBucket(bucketKey);
			}
			byte[] newBucket = new byte[buckets[bucketId].length * 2];
			System.arraycopy(buckets[bucketId], 0, newBucket, 0,
					buckets[bucketId].length);
			buckets[bucketId] = newBucket;
			bucket = newBucket;
			max = (bucket.length - 6) / 3;
			dirty = true;
		}
		ByteCodec.writeInt24(slot, bucket, 6 + count * 3);
		ByteCodec.writeShort(count + 1, bucket, 4);

		dirty = true;
		return slot;
	}

	/**
	 * Unused ids return at once. Otherwise the slot is removed from its bucket by shifting the
	 * following bytes down, the id is marked unused, and the slot is pushed on the free stack. The
	 * record bytes themselves are left in place.
	 */
	public synchronized void removeRecord(int id) {
		int slot = ByteCodec.readInt24(bucketSlots, id * 3);
		if (slot == 0xFFFFFF) {
			return;
		}
		int blockId = (slot * 14) / 14000;
		int blockOffset = (slot * 14) % 14000;
		byte[] block = blocks[blockId];
		int bucketKey = ByteCodec.readInt(block, blockOffset + 3);
		byte[] bucket = getBucket(bucketKey);
		int count = ByteCodec.readShort(bucket, 4);
		int offset;
		for (int i = 0; i < count; i++) {
			offset = 6 + i * 3;
			if (ByteCodec.readInt24(bucket, offset) == slot) {
				System.arraycopy(bucket, offset + 3, bucket, offset,
						bucket.length - offset - 3);
				count -= 1;
				ByteCodec.writeShort(count, bucket, 4);
			}
		}
		ByteCodec.writeInt24(0x00FFFFFF, bucketSlots, id * 3);

		// Grows the free stack by 1200 bytes, room for 400 more slot numbers.
		if (this.dataBuffer.length <= dataOffset + 3) {
			byte[] slotBuffer = new byte[this.dataBuffer.length + 1200];
			System.arraycopy(this.dataBuffer, 0, slotBuffer, 0, dataOffset);
			this.dataBuffer = slotBuffer;
		}
		ByteCodec.writeInt24(slot, dataBuffer, dataOffset);
		dataOffset += 3;
		dirty = true;
	}

	public synchronized void removeAnnotation(int id) throws IOException {

		// Marks annotations dirty only when an entry was actually removed.
		annotationsDirty |= (detailCache.remove(id) != null);

	}

	public synchronized void clearDetailCache() {
		// detailCache is null before open, so this does nothing then.
		if (this.detailCache != null) {
			this.detailCache.removeCache();
			Logger.debug(logTag, "Detail cache removed successfully");
		}
	}

	/**
	 * Each table maps a value to the first entry whose half-open range [min, max) holds it.
	 * Negative values and Integer.MAX_VALUE fall outside every range.
	 */
	public final static RangeTable activeOrSoldRanges = new RangeTable(
			new RangeEntry[] { new RangeEntry(0, 0, 2),
					new RangeEntry(1, 2, 3), new RangeEntry(2, 3, 4),
					new RangeEntry(3, 4, Integer.MAX_VALUE) });

	public final static RangeTable featuredRanges = new RangeTable(
			new RangeEntry[] { new RangeEntry(0, 0, 2),
					new RangeEntry(1, 2, 3), new RangeEntry(2, 3, 4),
					new RangeEntry(3, 4, Integer.MAX_VALUE) });

	/**
	 * For example, 180000 falls in [175000, 250000) and gets index 2.
	 */
	public final static RangeTable priceRanges = new RangeTable(
			new RangeEntry[] { new RangeEntry(0, 0, 100000),
					new RangeEntry(1, 100000, 175000),
					new RangeEntry(2, 175000, 250000),
					new RangeEntry(3, 250000, 375000),
					new RangeEntry(4, 375000, 500000),
					new RangeEntry(5, 500000, 750000),
					new RangeEntry(6, 750000, 1000000),
					new RangeEntry(7, 1000000, Integer.MAX_VALUE), });

	public final static RangeTable sizeRanges = new RangeTable(
			new RangeEntry[] { new RangeEntry(0, 0, 500),
					new RangeEntry(1, 500, 1000), new RangeEntry(2, 1000, 1500),
					new RangeEntry(3, 1500, 2000),
					new RangeEntry(4, 2000, 2500),
					new RangeEntry(5, 2500, 3000), new RangeEntry(6, 3000, 3500),
					new RangeEntry(7, 3500, Integer.MAX_VALUE) });

	public final static RangeTable yearBuiltRanges = new RangeTable(
			new RangeEntry[] { new RangeEntry(0, 0, 1940),
					new RangeEntry(1, 1940, 1960),
					new RangeEntry(2, 1960, 1970),
					new RangeEntry(3, 1970, 1980),
					new RangeEntry(4, 1980, 1990),
					new RangeEntry(5, 1990, 2000),
					new RangeEntry(6, 2000, 2005),
					new RangeEntry(7, 2005, Integer.MAX_VALUE) });

	/**
	 * The fraction is in units of 1/65536, so (40, 32768) gives 40.5.
	 */
	public static double toDouble(int whole, int fraction) {
		return whole + (double) fraction / 65536.0;
	}

	/**
	 * Rows are latitude shifted by 90, with 360 columns of longitude shifted by 180. For example,
	 * (40.3, -73.9) gives 130 * 360 + 106 = 46906, which fits in the low 16 bits that packKey
	 * leaves for it.
	 */
	public static int cellKey(double lat, double lng) {
		return (90 + (int) Math.floor(lat)) * 360 + 180 + (int) Math.floor(lng);
	}

	/**
	 * Rounds the fractional part to units of 1/65536, so 40.25 gives 16384.
	 */
	public static int encodeFraction(double value) {
		return (int) Math
				.floor((value - Math.floor(value)) * 65536.0 + 0.5);
	}

	/**
	 * Keeps the top 5 bits of each 16-bit fraction: latitude goes to bits 21 to 25 and longitude
	 * to bits 16 to 20, the same layout cellsFor searches. A latFrac of 19661 gives sub-row 9.
	 */
	public static int packKey(int cellKey, int latFrac, int lngFrac) {
		return cellKey
				| ((latFrac & ~0x7ff) >> 11) << 21
				| ((lngFrac & ~0x7ff) >> 11) << 16;
	}

	public static class RangeEntry {
		int index;
		int minValue;
		int maxValue;

		public RangeEntry(int index, int minValue, int maxValue) {
			super();
			this.index = index;
			this.minValue = minValue;
			this.maxValue = maxValue;
		}

	}

	public static class RangeTable {
		RangeEntry[] ranges;

		public RangeTable(RangeEntry[] ranges) {
			super();
			this.ranges = ranges;
		}

		/**
		 * Scans the ranges in order and returns -1 when none matches.
		 */
		public int indexOf(int value) {
			for (int i = 0; i < ranges.length; i++) {
				if (value >= ranges[i].minValue && value < ranges[i].maxValue) {
					return i;
				}
			}
			return -1;
		}
	}

}
