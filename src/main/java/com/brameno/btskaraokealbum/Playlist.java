package com.brameno.btskaraokealbum;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one album screen with the current track, the shuffle order and the repeat and
 * shuffle modes.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	/** Random numbers for shuffling, shared by all playlists. */
	private static Random random;

	public String playlistId;
	public String name;
	/** Asset folder of the playlist's asset tracks. */
	public String folder;
	public String extraA;
	public String extraB;
	public String extraC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** Play order of the item indices while shuffling. */
	private List<Integer> order;

	/** Makes the shared random number generator, if it is not made yet. */
	public static synchronized void prepare()
	{
		if (random == null)
		{
			random = new Random();
		}
	}

	/** True when any of the track types in the resource arrays is an asset. */
	public static boolean hasResourceTracks(Context context, int typesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; ++i)
		{
			if (AudioItem.Kind.ASSET == PlaylistExpander.kindOf(types[i]))
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The cache key of an item: its URL. */
	public String getKey(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			if (items.get(i).isSameItem(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			if (items.get(i).url != null && items.get(i).url.equals(url))
			{
				return i;
			}
		}
		return -1;
	}

	/** Makes a new random play order. */
	public void shuffle()
	{
		prepare();
		order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); ++i)
		{
			order.add(i);
		}
		Collections.shuffle(order, random);
	}

	/** The play order: shuffled while shuffling, else the list order. */
	private List<Integer> playOrder()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			List<Integer> sequence = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); ++i)
			{
				sequence.add(i);
			}
			return sequence;
		}
		if (order == null || order.size() != items.size())
		{
			shuffle();
		}
		return order;
	}

	/**
	 * Moves to the next track and returns its index. At the end of a track ONE_TRACK stays on
	 * it, and past the last track only ALL_TRACKS or a user's request starts again at the first;
	 * otherwise -1 is returned and the current track stays.
	 */
	public int advance(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return -1;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		List<Integer> sequence = playOrder();
		int position = sequence.indexOf(currentIndex) + 1;
		if (position >= sequence.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL)
			{
				return -1;
			}
			position = 0;
		}
		currentIndex = sequence.get(position);
		return currentIndex;
	}

	/** Moves to the track before the current one, from the first to the last, and returns it. */
	public int previous()
	{
		if (items.isEmpty())
		{
			return -1;
		}
		List<Integer> sequence = playOrder();
		int position = sequence.indexOf(currentIndex) - 1;
		if (position < 0)
		{
			position = sequence.size() - 1;
		}
		currentIndex = sequence.get(position);
		return currentIndex;
	}

	/** Same playlist: the same id. */
	public boolean isSameAs(Playlist other)
	{
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/** A playlist with the same id and the same item URLs in the same order. */
	public boolean isEqualTo(Object other)
	{
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other))
		{
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size())
		{
			return false;
		}
		for (int i = 0; i < size(); ++i)
		{
			String url = getKey(i);
			if (url == null ? playlist.getKey(i) != null : !url.equals(playlist.getKey(i)))
			{
				return false;
			}
		}
		return true;
	}

	public boolean matches(Playlist other)
	{
		return this == other || isEqualTo(other);
	}

	/**
	 * Builds a playlist from the resource arrays of an album: each file with its title,
	 * description and type. It can be cancelled from another thread while it expands.
	 */
	public static class PlaylistExpander
	{
		private enum State
		{
			PENDING, RUNNING, DONE, CANCELLED
		}

		public String playlistId;
		public String name;
		public String folder;
		public String extraA;
		public String extraB;
		public String extraC;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;

		/** A builder for the app's playlist, named after the app. */
		public PlaylistExpander(Context context)
		{
			name = AppThemes.getDisplayName(context, AppThemes.getThemeIndex(context));
		}

		public PlaylistExpander(String playlistId, String name)
		{
			this.playlistId = playlistId;
			this.name = name;
		}

		static AudioItem.Kind kindOf(String type)
		{
			if ("live".equals(type))
			{
				return AudioItem.Kind.LIVE;
			}
			return "asset".equals(type) ? AudioItem.Kind.ASSET : AudioItem.Kind.STREAM;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/** Adds a track for each file; it stops early when cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == State.CANCELLED)
			{
				return this;
			}
			state = State.RUNNING;
			for (int i = 0; i < files.length; ++i)
			{
				if (state == State.CANCELLED)
				{
					return this;
				}
				AudioItem item = new AudioItem();
				item.url = files[i];
				item.title = i < titles.length ? titles[i] : "";
				item.description = i < descriptions.length ? descriptions[i] : "";
				item.kind = kindOf(i < types.length ? types[i] : "");
				items.add(item);
			}
			state = State.DONE;
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.name = name;
			playlist.folder = folder;
			playlist.extraA = extraA;
			playlist.extraB = extraB;
			playlist.extraC = extraC;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}

	/**
	 * A playlist kept as a JSON file in the app's files folder. lastUpdated is the time the file
	 * was last written.
	 */
	public static class PlaylistFile
	{
		public enum LoadState
		{
			PENDING, RUNNING, LOADED, FAILED, CANCELLED
		}

		public volatile LoadState loadState = LoadState.PENDING;
		public long lastUpdated;

		private Playlist playlist;
		private JSONObject json;

		/** A file to load. */
		public PlaylistFile()
		{
		}

		/** A file to save the given playlist to. */
		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, bad content fails. */
		public void load(Context context, String filename) throws IOException
		{
			loadState = LoadState.RUNNING;
			File file = context.getFileStreamPath(filename);
			byte[] data;
			try (FileInputStream in = context.openFileInput(filename))
			{
				data = new byte[(int) file.length()];
				int read = 0;
				while (read < data.length && loadState != LoadState.CANCELLED)
				{
					int count = in.read(data, read, data.length - read);
					if (count < 0)
					{
						break;
					}
					read += count;
				}
			}
			if (loadState == LoadState.CANCELLED)
			{
				return;
			}
			try
			{
				json = new JSONObject(new String(data, StandardCharsets.UTF_8));
				lastUpdated = file.lastModified();
				loadState = LoadState.LOADED;
			}
			catch (JSONException e)
			{
				loadState = LoadState.FAILED;
			}
		}

		/** The loaded playlist, or null when nothing was loaded. */
		public Playlist getPlaylist(Context context)
		{
			if (json == null)
			{
				return null;
			}
			Playlist loaded = new Playlist();
			loaded.playlistId = json.optString("playlistId", null);
			loaded.name = json.optString("name", null);
			loaded.folder = json.optString("folder", null);
			loaded.extraA = json.optString("extraA", null);
			loaded.extraB = json.optString("extraB", null);
			loaded.extraC = json.optString("extraC", null);
			loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			JSONArray array = json.optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); ++i)
			{
				JSONObject object = array.optJSONObject(i);
				AudioItem item = new AudioItem();
				item.url = object.optString("url", null);
				item.title = object.optString("title", null);
				item.description = object.optString("description", null);
				item.artist = object.optString("artist", null);
				item.album = object.optString("album", null);
				item.year = object.optString("year", null);
				item.kind = AudioItem.Kind.valueOf(object.optString("kind", AudioItem.Kind.ASSET.name()));
				loaded.items.add(item);
			}
			loaded.setCurrentIndex(json.optInt("currentIndex", -1));
			return loaded;
		}

		public void save(Context context, String filename) throws IOException
		{
			try
			{
				JSONObject object = new JSONObject();
				object.put("playlistId", playlist.playlistId);
				object.put("name", playlist.name);
				object.put("folder", playlist.folder);
				object.put("extraA", playlist.extraA);
				object.put("extraB", playlist.extraB);
				object.put("extraC", playlist.extraC);
				object.put("repeatMode", playlist.repeatMode.name());
				object.put("shuffleMode", playlist.shuffleMode.name());
				object.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject itemObject = new JSONObject();
					itemObject.put("url", item.url);
					itemObject.put("title", item.title);
					itemObject.put("description", item.description);
					itemObject.put("artist", item.artist);
					itemObject.put("album", item.album);
					itemObject.put("year", item.year);
					itemObject.put("kind", item.kind.name());
					array.put(itemObject);
				}
				object.put("items", array);
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(object.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		public boolean isPending()
		{
			return loadState == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return loadState == LoadState.RUNNING;
		}

		public boolean isCancelled()
		{
			return loadState == LoadState.CANCELLED;
		}

		public boolean isFailed()
		{
			return loadState == LoadState.FAILED;
		}
	}
}
