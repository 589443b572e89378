/*
 * Indexes the asset archives under the synced asset directory and, for a client's OS, platform, OS
 * version and architecture, picks the archive that fits best. load walks the directory tree and
 * reads each archive's position from its path (os/platform/osVersion/arch/file). It hashes each
 * archive with SHA-512, groups the entries by asset name in a fresh map and then swaps that map
 * in. findAsset scans the entries stored under one name and keeps the matching entry with the
 * highest score. It caches every answer, misses included, in a cache that load throws away.
 */
package com.quavonia.mid.mon.asset;

import com.glide.util.StringUtil;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.quavonia.mid.mon.model.agent.Asset;
import com.quavonia.mid.mon.model.agent.Metadata;
import com.quavonia.mid.services.FileSystem;
import com.draritra.sw.log.DiscoLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AssetManager {
	DiscoLog fLogger = DiscoLog.getLogger(AssetManager.class);
	
	/**
	 * Identifies an archive by its name and four platform fields; "all" in a field acts as a
	 * wildcard.
	 */
	class AssetKey {
		public String name;
		public String os;
		public String platform;
		public String osVersion;
		public String arch;
		
		AssetKey(String name, String os, String platform, String osVersion, String arch) {
			this.name = name;
			this.os = os;
			this.platform = platform;
			this.osVersion = osVersion;
			this.arch = arch;
		}
		
		/**
		 * Joins all five fields with slashes, e.g. tool/linux/all/all/amd64, and findAsset uses
		 * the result as its cache key.
		 */
		public String buildKey() {
			return this.name + "/" + this.os + "/" + this.platform + "/" + this.osVersion + "/" + this.arch;
		}
		
		/**
		 * Counts the non-name fields that are not "all", giving 0 to 4. For example,
		 * linux/ubuntu/all/amd64 scores 3 and beats linux/all/all/all, which scores 1.
		 */
		public int getScore() {
			int score = 0;
			if (!"all".equals(this.os)) {
				score++;
			}
			if (!"all".equals(this.platform)) {
				score ++;
			} 
			if (!"all".equals(this.osVersion)) {
				score ++;
			}
			if (!"all".equals(this.arch)) {
				score ++;
			}
			return score;
		}
		
		/**
		 * 
		 * @param other
		 * @return true if the input AssetKey matches to the this instance. I.e. all the properties match or one of the properties is "all"
		 */
		public boolean match(AssetKey other) {
			// The name is not compared, since findAsset only tests entries already grouped under
			// one name. A field rejects the match only when the values differ and neither side is
			// "all". The fields of this key must be non-null.
			if (!this.os.equals(other.os) && !"all".equals(this.os) && !"all".equals(other.os)) {
				return false;
			}
			if (!this.platform.equals(other.platform) && !"all".equals(this.platform) && !"all".equals(other.platform)) {
				return false;
			}
			if (!this.osVersion.equals(other.osVersion) && !"all".equals(this.osVersion) && !"all".equals(other.osVersion)) {
				return false;
			}
			if (!this.arch.equals(other.arch) && !"all".equals(this.arch) && !"all".equals(other.arch)) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Keeps the parsed key next to its Asset so that findAsset can score entries without parsing
	 * paths again.
	 */
	class AssetKeyToAssetPair {
		AssetKey assetKey;
		Asset asset;
		
		AssetKeyToAssetPair(AssetKey assetKey, Asset asset) {
			this.assetKey = assetKey;
			this.asset = asset;
		}
	}
	
	/**
	 * Maps each asset name to every archive indexed under it; load replaces the whole map instead
	 * of editing it.
	 */
	private volatile Map<String, List<AssetKeyToAssetPair>> fAssetMap = new ConcurrentHashMap<>();
	
	// cached results
	private volatile Map<String, Asset> fAssetCache = new ConcurrentHashMap<>();
	
	private static final AssetManager instance = new AssetManager();
	
	public AssetManager() {
		
	}
	
	public static AssetManager getInstance() {
		return instance;
	}
	
	public void load() {
		// Builds into a fresh map and swaps it in whole, so lookups are not served from a
		// half-built index. The cache is replaced after the swap so it stops returning assets from
		// the old index.
		Map<String, List<AssetKeyToAssetPair>> newAssetMap = new HashMap<>();
		// Resolves the same relative directory the syncer writes to, under the home directory that
		// FileSystem reports.
		File localRootDir = FileSystem.get().getHomeFile(AssetFileSyncer.LOCAL_DIRECTORY);
		String rootPath = localRootDir.getAbsolutePath();
		handleDirectory(localRootDir, rootPath, newAssetMap);
		fAssetMap = newAssetMap;
		fAssetCache = new ConcurrentHashMap<>();
	}

	/**
	 * Recurses depth-first and passes the root path through unchanged, so every file's path is
	 * made relative to the asset root.
	 */
	private void handleDirectory(File localRootDir, String rootPath, Map<String, List<AssetKeyToAssetPair>> assetMap) {
		for (File file : localRootDir.listFiles()) {
			if (file.isDirectory()) {
				handleDirectory(file, rootPath, assetMap);
			} else {
				handleFile(rootPath, file, assetMap);
			}
		}
	}

	private void handleFile(String rootPath, File file, Map<String, List<AssetKeyToAssetPair>> assetMap) {
		String path = file.getAbsolutePath();
		// Strips the root and the separator after it: for example,
		// <root>/linux/all/all/amd64/tool.tar.gz becomes linux/all/all/amd64/tool.tar.gz.
		String relativePath = path.substring(rootPath.length() + 1);
		// Splits on backslash or slash so that Windows and Unix separators both work. Anything
		// other than exactly five parts is logged and skipped.
		String []parts = relativePath.split("\\\\|/");
		if (parts.length != 5) {
			fLogger.error("Problem analyzing asset file " + path);
			return; 
		}
		String fileName = file.getName();
		int archiveExtensionLength = "tar.gz".length();
		if (!fileName.endsWith("tar.gz")) {
			fLogger.error("File name " +  path + " does not end with tar.gz. File ignored");
			return;
		}
		// Removes "tar.gz" and the dot before it: tool.tar.gz has 11 characters, and 11 - 6 - 1 =
		// 4 leaves "tool".
		String assetName = fileName.substring(0, fileName.length() - archiveExtensionLength - 1);
		AssetKey assetKey = new AssetKey(assetName, parts[0], parts[1], parts[2], parts[3]);
		Asset asset = new Asset();
		String relativePathForUrl = relativePath.replace('\\', '/');
		// Keeps the {{MID_URL}} placeholder as literal text, followed by the directory and the
		// relative path with forward slashes.
		asset.setUrl("{{MID_URL}}" + "/" + AssetFileSyncer.LOCAL_DIRECTORY + "/" + relativePathForUrl);
		try {
			// If the archive cannot be read for hashing, the file is left out of the index
			// entirely.
			@SuppressWarnings("deprecation")
			HashCode hashCode = Files.hash(file, Hashing.sha512());
			asset.setSha512(hashCode.toString());
		} catch (IOException e) {
			fLogger.error("Failed to calculate sha512 for file " + path, e);
			return;
		}
		Metadata meta = new Metadata();
		meta.setName(assetName);
		meta.setNamespace("default");
		asset.setMetadata(meta);
		addAsset(assetKey, asset, assetMap);
	}

	/**
	 * Entries with identical keys are all kept; findAsset then returns the first, because only a
	 * strictly higher score replaces its current pick.
	 */
	private void addAsset(AssetKey assetKey, Asset asset, Map<String, List<AssetKeyToAssetPair>> assetMap) {
		List<AssetKeyToAssetPair> assets = assetMap.get(assetKey.name);
		if (assets == null) {
			assets = new ArrayList<>();
			assetMap.put(assetKey.name, assets);
		}
		assets.add(new AssetKeyToAssetPair(assetKey, asset));
	}
	
	public Asset findAsset(String assetName, String os, String platform, String version, String arch) {
		AssetKey assetKey = new AssetKey(assetName, os, platform, version, arch);
		// Reads the field once, so a concurrent load that swaps the cache cannot split this lookup
		// and the put below across two caches.
		Map<String, Asset> cache = fAssetCache;
		Asset asset = cache.get(assetKey.buildKey());
		if (asset != null) {
			// A cached Asset with an empty URL marks an earlier miss, so misses are also answered
			// from the cache.
			if (StringUtil.nil(asset.getUrl())) {
				return null;
			} else {
				return asset;
			}
		}
		List<AssetKeyToAssetPair> assets = fAssetMap.get(assetKey.name);
		if (assets == null) {
			return null;
		}
		// There can be multiple matches, the most specific one is returned
		AssetKeyToAssetPair best = null;
		// For example, a request for linux/ubuntu/22.04/amd64 matches both linux/all/all/amd64
		// (score 2) and linux/ubuntu/all/amd64 (score 3), and returns the second.
		for (AssetKeyToAssetPair assetPair : assets) {
			if (!assetPair.assetKey.match(assetKey )) {
				continue; 
			}
			if (best == null) {
				best = assetPair;
				continue;
			}
			if (assetPair.assetKey.getScore() > best.assetKey.getScore()) {
				best = assetPair;
			}
		}
		if (best != null) {
			cache.put(assetKey.buildKey(), best.asset);
			return best.asset;
		} else {
			// Stores an empty Asset as the miss marker that the check above recognizes.
			cache.put(assetKey.buildKey(), new Asset());
			return null;
		}
	}
	


}
