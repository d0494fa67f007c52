/*
 * Mirrors file changes under the server directory to the other application servers of a
 * load-balanced cluster. A static block reads comma-separated config values into lists of watched
 * roots, mirror paths and ignored conf files. startWatchService then registers every watched tree
 * with one shared WatchService and stays in a loop taking keys. Each event passes the filter in
 * shouldProcessEvent and goes to a single-threaded executor, which classifies the path relative to
 * SERVER_DIR and then skips it, backs up nginx.conf, or records it through
 * addFileSyncEntryForAllSecondary. That method upserts a LoadbalancerFileSync row, then creates or
 * resets LoadbalancerFileMapping rows for the other servers and notifies the connected ones.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerConstants;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LoadbalancerWatchDirectory {

	/**
	 * Shared watch service, created in registerWatchDirectoryInitially; registerDirectory needs it
	 * to exist first, and unregisterDirectory closes it.
	 */
	private static WatchService watcher;
	/**
	 * Maps each watch key to the directory it was registered for, so an event's relative name can
	 * be resolved to a full path; a new synchronized map replaces it at startup.
	 */
	public Map<WatchKey, Path> keys;
	/**
	 * Root that relative paths are measured against; processEvent and
	 * addFileSyncEntryForAllSecondary cut its length off full paths, so every handled path must
	 * start with it.
	 */
	private static final String SERVER_DIR = System.getProperty("server.dir");
	/**
	 * Local attachment folder; a non-delete change below it or below the media folder is handled
	 * as the attachment path being down, not as an ordinary sync.
	 */
	private static final String LOCAL_ATTACH_PATH = SERVER_DIR + File.separator + "fileAttachments";
	private static final String LOCAL_MEDIA_PATH = SERVER_DIR + File.separator + "mediaFiles";
	private static final Logger LOGGER = Logger.getLogger(LoadbalancerWatchDirectory.class.getName());
	private static final String WEBAPPS = File.separator + "webapps";
	private static final String ZREPORTS = File.separator + "zreports";
	private static final String CUSTOM = File.separator + "custom" + File.separator + "pdffolder";
	private static final String LIB = File.separator + "lib";
	private static final String ZIA = File.separator + "ZIA";
	private static final String ROOT = "ROOT";
	private static final String BARCODES = "barcodes";
	private static final String MAPPINGFILE = "mappingFile";
	private static final String REFERENCE = "reference";
	private static final String ZRMEMODULESCOPY = "ZRMEModulesCopy.xml";
	private static final String UPLOADTOOL = "uploadtool";
	private static final String TEMP = "temp";
	private static final String BOT = "bot";
	private static final String SDPBOT = "sdpbot_";
	private static final String APPROVAL = "approval";
	private static final String CUSTOMIZED_EMAIL_APPROVAL = "customized-emailapproval-ENG-";
	private static final String VERIFIED_EMAIL_APPROVAL = "verified-emailapproval-";
	private static final String CUSTOMIZED_REOPEN = "customized-reopen.csv";
	private static final String EMAIL_LABELS = "email_labels.txt";
	private static final String STOP_WORDS = "stopwords.txt";
	private static final String RESOURCES = "resources";
	private static final String SIGNATURE_REMOVAL = "signature_removal";
	private static final String OUTLOOK_HANDLER = "outlookHandler.txt";
	private static final String DATASET = "dataset";
	private static final String OUTPUT = "output";
	private static final String LICENSES = File.separator + "licenses";
	private static final String TEMP_LICENSE = "temp_license";
	private static final String EXPIRED_LICENSE = "expiredlicense";
	/**
	 * Absolute watched roots, each built as SERVER_DIR + configured name + separator; filled once
	 * by the static block.
	 */
	public static final List<String> WATCH_DIR = new ArrayList<>();
	/**
	 * Entries are matched against relative paths by substring, so a short entry can match many
	 * paths; matched paths sync in mirror mode.
	 */
	public static final List<String> MIRROR_FILES = new ArrayList<>();
	/**
	 * Each entry is built as separator + conf + separator + configured name and is also matched by
	 * substring.
	 */
	private static final List<String> IGNORE_FILES_CONF = new ArrayList<>();
	/**
	 * Only these files are synced from lib; entries use a literal backslash and are compared by
	 * substring against relative paths.
	 */
	private static final List<String> LIB_FILES_SYNC = new ArrayList<>();
	/**
	 * Time of the last accepted modify event per path, used to drop repeats inside
	 * DEBOUNCE_DELAY_MS.
	 */
	private final Map<Path, Long> lastModifiedTimes = new ConcurrentHashMap<>();
	/**
	 * Example: modify events on one path at 1000 ms and 1030 ms; the second is dropped because 30
	 * is not above 50, while one at 1060 ms passes.
	 */
	private static final long DEBOUNCE_DELAY_MS = 50;
	/**
	 * One worker thread, so sync work runs one event at a time in submission order and stays off
	 * the watch loop thread.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	private static final String CONF = "conf";
	private static final String NGINX = "nginx";
	private static final String DYNAMIC_CONFIG_FILES = "dynamic_config_files";
	private static LoadbalancerWatchDirectory lbWatchDirectory = null;
	/**
	 * Paths created while not yet readable; their later modify event is accepted once the file is
	 * readable, bypassing the debounce.
	 */
	private static Set<String> create_files = new HashSet<String>(); //No I18N

	static {
		// If any config lookup throws, the lists filled so far are kept and the rest stay empty;
		// only the log records it.
		try {
			LIB_FILES_SYNC.add("lib\\AdventNetLicense.xml");
			LIB_FILES_SYNC.add("lib\\petinfo.dat");
			LIB_FILES_SYNC.add("lib\\product.dat");
			// Example value "conf,lib" gives the roots SERVER_DIR/conf/ and SERVER_DIR/lib/ using
			// the platform separator.
			String[] filesToBeWatched = LoadbalancerUtil.getInstance().getLoadbalancerConfigValue("directories_to_be_watched_by_filewatcher").split(",");
			for (int i = 0; i < filesToBeWatched.length; i++) {
				WATCH_DIR.add(SERVER_DIR + File.separator + filesToBeWatched[i] + File.separator); 
			}
			String[] mirrorFiles = LoadbalancerUtil.getInstance().getLoadbalancerConfigValue("mirror_files_to_be_synced").split(",");
			for (int i = 0; i < mirrorFiles.length; i++) {
				MIRROR_FILES.add(mirrorFiles[i]); 
			}
			String[] filesToBeIgnored = LoadbalancerUtil.getInstance().getLoadbalancerConfigValue("conf_files_to_be_ignored_by_filewatcher").split(",");
			for (int i = 0; i < filesToBeIgnored.length; i++) {
				IGNORE_FILES_CONF.add(File.separator + "conf" + File.separator + filesToBeIgnored[i]);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Loading file names which are to be watched by file watcher from DB getting failed", e);
		}
	}

	private LoadbalancerWatchDirectory() {

	}

	/**
	 * Lazily creates the shared instance on first call and returns the same one afterwards.
	 */
	public static LoadbalancerWatchDirectory getInstance() {
		if (lbWatchDirectory == null) {
			lbWatchDirectory = new LoadbalancerWatchDirectory();
			return lbWatchDirectory;
		}
		return lbWatchDirectory;
	}

	private String[] watchDirectories() {
		return WATCH_DIR.toArray(new String[WATCH_DIR.size()]);
	}

	/**
	 * Registers only real directories, not symbolic links to them, for create, delete and modify;
	 * storing the key lets the loop map events back to this directory.
	 */
	public void registerDirectory(Path dir) throws IOException {
		if (Files.isDirectory(dir, NOFOLLOW_LINKS)) {
			WatchKey key = dir.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
			keys.put(key, dir);
		}
	}

	/**
	 * Closing the shared watcher invalidates every registered key.
	 */
	public static void unregisterDirectory() {
		try {
			watcher.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
	}

	/**
	 * Walks the tree and registers each directory before its children, since a WatchService only
	 * reports direct entries of a registered directory.
	 */
	public void registerAll(final Path start) throws IOException {
		Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				registerDirectory(dir);
				return CONTINUE;
			}
		});//No I18N
	}

	/**
	 * Creates a fresh watcher and key map, then registers each root that exists; missing or null
	 * roots are skipped without a log.
	 */
	private void registerWatchDirectoryInitially(String[] directory) throws IOException {
		watcher = FileSystems.getDefault().newWatchService();
		keys = Collections.synchronizedMap(new HashMap<WatchKey, Path>());
		for (String str : directory) {
			if (str != null && new File(str).exists()) {
				registerAll(Paths.get(str));
			}
		}
	}

	/**
	 * Registration must finish before the loop begins; the call then stays inside watchService's
	 * loop until the watcher is closed or no directory is left, so it should run on a thread that
	 * may block.
	 */
	public void startWatchService() throws IOException {
		String[] directories = watchDirectories();
		registerWatchDirectoryInitially(directories);
		watchService();
	}

	private void watchService() {
		for (;;) {
			try {
				WatchKey key;
				try {
					// Blocks until some registered directory has pending events.
					key = watcher.take();
				} catch (ClosedWatchServiceException x) {
					break;
				}
				// A key missing from the map has already been removed, so its events are ignored.
				Path dir = keys.get(key);
				if (dir == null) {
					continue;
				}
				for (WatchEvent<?> event : key.pollEvents()) {
					WatchEvent.Kind<?> kind = event.kind();
					// OVERFLOW means events were lost and carries no path, so it is skipped.
					if (kind == OVERFLOW) {
						continue;
					}
					WatchEvent<Path> ev = (WatchEvent<Path>) event;
					Path fileName = ev.context();
					// The event context is relative to the registered directory; e.g. directory
					// SERVER_DIR/conf and name a.xml give SERVER_DIR/conf/a.xml.
					Path fullPath = dir.resolve(fileName).normalize();
					// A new subdirectory is registered at once so files created inside it are
					// reported too.
					if (Files.isDirectory(fullPath, NOFOLLOW_LINKS) && kind == ENTRY_CREATE) {
						registerAll(fullPath);
					}
					if (this.shouldProcessEvent(kind, fullPath)) {
						this.processEvent(fullPath, kind);
					}
				}
				// Reset re-arms the key so later events for the directory are delivered; an
				// invalid key means the directory is gone, and its entry is dropped.
				boolean valid = key.reset();
				if (!valid) {
					keys.remove(key);
					if (keys.isEmpty()) {
						break;
					}
				}
			} catch (Exception x) {
				LOGGER.log(Level.SEVERE, "Exception : ", x);
			}
		}
	}

	/**
	 * Decides per event: deletes and creates always pass, a modify of a remembered unreadable file
	 * passes only once it is readable, and any other modify, including one on a directory, passes
	 * only when readable and outside the debounce window.
	 */
	private boolean shouldProcessEvent(WatchEvent.Kind<?> kind, Path filePath) {
		boolean isProcess = true;
		if (!(kind == ENTRY_MODIFY || kind == ENTRY_CREATE)) { // Delete events are always processed
			return true;
		}
		boolean isDir = Files.isDirectory(filePath, NOFOLLOW_LINKS);
		// An unreadable new file is remembered so its later modify event is not lost to the
		// debounce.
		if (kind == ENTRY_CREATE) {
			if(!isDir && !Files.isReadable(filePath)) {
				create_files.add(filePath.toString()); 
			}
		} else {
			// Modify of a file remembered at creation: once readable it leaves the set and is
			// processed; until then its events are dropped.
			if (create_files.size() > 0 && !isDir && create_files.contains(filePath.toString())) {
				if(Files.isReadable(filePath)) {
					create_files.remove(filePath.toString()); 
				} else {
					isProcess = false;
				}
			} else {
				// Debounce: with a last mark of 1000 and now 1040, 40 is not above 50 and the
				// event is dropped; at 1051 it passes and 1051 becomes the new mark. Unreadable
				// files are dropped without moving the mark.
				isProcess = false;
				Long lastEventTime = lastModifiedTimes.get(filePath);
				Long currentTime = System.currentTimeMillis();
				if (Files.isReadable(filePath) && (lastEventTime == null || currentTime - lastEventTime > DEBOUNCE_DELAY_MS)) {
					lastModifiedTimes.put(filePath, currentTime);
					isProcess = true;
				}
			}
		}
		return isProcess;
	}

	/**
	 * The runnable turns the absolute path into one relative to SERVER_DIR, e.g.
	 * SERVER_DIR/conf/a.xml becomes /conf/a.xml, and all the path tests below use that relative
	 * form.
	 */
	private void processEvent(Path filePath, WatchEvent.Kind<?> kind) {
		try {
			String operation = kind.toString();
			EXECUTOR.execute(new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String fullPath = filePath.toString();
						String path = fullPath.substring(SERVER_DIR.length()); //With "\" => "\\conf"
						// A cached timestamp for this path no older than 50 ms suppresses the
						// event; an older one is removed from the cache and the event continues.
						Long timeIntervalForDuplicate = LoadbalancerUtil.getInstance().avoidDuplicateFileSyncCache(path);
						if(timeIntervalForDuplicate != null) {
							if(System.currentTimeMillis() - timeIntervalForDuplicate > DEBOUNCE_DELAY_MS) {
								LoadbalancerUtil.getInstance().removeFromDuplicateFileSyncCache(path);
							} else {
								return; 
							}
						}
						// Filtered paths are not synced
						if ((path.startsWith(WEBAPPS) && !path.matches(Pattern.quote(WEBAPPS + File.separator + ROOT + File.separator + BARCODES + File.separator) + "(\\d+)" + Pattern.quote(File.separator + MAPPINGFILE + File.separator + "AssetBarcodeMapping.html"))) || (path.startsWith(ZREPORTS) && (path.contains(REFERENCE + File.separator + ZRMEMODULESCOPY) || path.contains(UPLOADTOOL + File.separator + TEMP)))
								|| (path.startsWith(CUSTOM)) || (path.startsWith(ZIA) && !path.contains(ZIA + File.separator + BOT + File.separator + SDPBOT) && !path.contains(ZIA + File.separator + DATASET + File.separator + APPROVAL + File.separator + CUSTOMIZED_EMAIL_APPROVAL) && !path.contains(ZIA + File.separator + DATASET + File.separator + APPROVAL + File.separator + VERIFIED_EMAIL_APPROVAL) && !path.contains(ZIA + File.separator + DATASET + File.separator + CUSTOMIZED_REOPEN) && !path.contains(ZIA + File.separator + DATASET + File.separator + EMAIL_LABELS) && !path.contains(ZIA + File.separator + DATASET + File.separator + STOP_WORDS) && !path.contains(ZIA + File.separator + RESOURCES + File.separator + SIGNATURE_REMOVAL + File.separator + OUTLOOK_HANDLER) && !path.contains(ZIA + File.separator + OUTPUT))
								|| (path.startsWith(LICENSES) && !path.contains(LICENSES + File.separator + TEMP_LICENSE) && !path.contains(LICENSES + File.separator + EXPIRED_LICENSE))
								|| (path.startsWith(File.separator + CONF) && path.contains(CONF) && path.contains(DYNAMIC_CONFIG_FILES))
								|| (path.startsWith(File.separator + NGINX + File.separator + CONF))) {
							// Paths matched by the filter above are never synced; only nginx.conf
							// under nginx/conf, on the primary and for create or modify, is copied
							// to the backup folder, with one retry after 5 seconds if the first
							// copy fails.
							if (path.equals(File.separator + NGINX + File.separator + CONF + File.separator + "nginx.conf") && !"ENTRY_DELETE".equals(operation) && LoadbalancerUtil.getInstance().isPrimary()) {
								try { 
									nginxConfBackupProcess(fullPath);
								} catch (Exception e) {
									try {
										Thread.sleep(5000);
										nginxConfBackupProcess(fullPath);
									} catch (Exception backupException) {
										LOGGER.log(Level.INFO, "Backup nginx.conf file copy failed", backupException); //No I18N
									}
								}
							}
						} else if (!Files.isDirectory(filePath, NOFOLLOW_LINKS)) {
							// Files are tried in order: attachment or media files go to
							// attachment-down handling, mirror paths sync in mirror mode, and
							// other non-ignored paths sync normally, where under lib only listed
							// files pass and petinfo.dat never does.
							if (!"ENTRY_DELETE".equals(operation) && (fullPath.startsWith(LOCAL_ATTACH_PATH) || fullPath.startsWith(LOCAL_MEDIA_PATH))) {
								changesToBeDoneForAttachmentPathDown(fullPath, operation);
							} else if (isContains(MIRROR_FILES, path)) {
								addFileSyncEntryForAllSecondary(fullPath, operation, true, false);
							} else if (!(isContains(IGNORE_FILES_CONF, path))) {
								if ((isContains(LIB_FILES_SYNC, path) || !path.startsWith(LIB)) && !path.contains("lib\\petinfo.dat")) { // Inside lib only the listed files are synced
									addFileSyncEntryForAllSecondary(fullPath, operation, false, false);
								}
							}
						} else if ("ENTRY_CREATE".equals(operation)) {
							// A new directory is reported, its whole content is queued, and only
							// then is it registered for its own events.
							if (fullPath.startsWith(LOCAL_ATTACH_PATH) || fullPath.startsWith(LOCAL_MEDIA_PATH)) {
								changesToBeDoneForAttachmentPathDown(fullPath, "REGISTER_DIRECTORY"); //No I18N 
								syncAllFiles(filePath);
								registerDirectory(filePath);
							}
							// Mirror directories are synced only from the primary
							else if (isContains(MIRROR_FILES, path)) {
								// On a secondary a newly created mirror directory is neither
								// synced nor registered.
								if (LoadbalancerUtil.getInstance().isPrimary()) { 
									addFileSyncEntryForAllSecondary(fullPath, "REGISTER_DIRECTORY", true, false); //No I18N 
									syncAllFiles(filePath);
									registerDirectory(filePath);
								}
							} 
							else if (!(isContains(IGNORE_FILES_CONF, path))) {
								addFileSyncEntryForAllSecondary(fullPath, "REGISTER_DIRECTORY", false, false); //No I18N
								syncAllFiles(filePath);
								registerDirectory(filePath);
							}
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "FILE SYNC FAILED : ", e);
					}
				}
			}));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "FILE SYNC FAILED : ", e);
		}
	}

	/**
	 * Queues every readable directory as REGISTER_DIRECTORY and every readable file as
	 * ENTRY_CREATE in normal mode, so content created before the directory was registered is still
	 * sent. An IOException ends the walk and is only printed.
	 */
	private void syncAllFiles(Path dir) {
		try {
			Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					if (Files.isReadable(file)) {
						addFileSyncEntryForAllSecondary(file.toString(), "ENTRY_CREATE", false, false);
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					if (Files.isReadable(dir)) {
						addFileSyncEntryForAllSecondary(dir.toString(), "REGISTER_DIRECTORY", false, false);  //No I18N
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Substring test, not equality: an entry "a.xml" matches any path containing it; an empty list
	 * always gives false.
	 */
	private boolean isContains(List<String> list, String fileName) {
		for (String item : list) {
			if (fileName.contains(item)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Creates the backup folder when absent and overwrites the nginx.conf copy in it with the
	 * given file.
	 */
	private void nginxConfBackupProcess(String fileName) throws Exception {
		File nginxConfBackupDirectory = new File(LoadbalancerConstants.NGINX_CONF_BACKUP_FILE_PATH);
		if (!nginxConfBackupDirectory.exists()) {
			nginxConfBackupDirectory.mkdirs();
		}
		FileUtils.copyFile(new File(fileName), new File(LoadbalancerConstants.NGINX_CONF_BACKUP_FILE_PATH + File.separator + "nginx.conf"));
	}

	/**
	 * Keeps one LoadbalancerFileSync row per relative path holding the latest operation, time and
	 * content, so repeated changes to a path overwrite that row instead of adding more; servers
	 * are then linked to the row.
	 */
	public void addFileSyncEntryForAllSecondary(String filename, String operation, boolean isMirrorConcept, boolean isOnlyForPrimary) {
		try {
			String filePath = filename.substring(SERVER_DIR.length()); // With "\" => "\\conf"
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("LoadbalancerFileSync")); //No I18N
			Criteria ci = new Criteria(Column.getColumn("LoadbalancerFileSync", "FILE_NAME"), filePath, QueryConstants.EQUAL);//No I18N
			sqImpl.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "ID"));//No I18N
			sqImpl.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "MODIFIED_TIME"));//No I18N
			sqImpl.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "FILE_NAME"));//No I18N
			sqImpl.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "OPERATION_ID"));//No I18N
			sqImpl.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "FILE_DATA"));//No I18N
			sqImpl.setCriteria(ci);
			DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
			Row syncRow = dobj.getRow("LoadbalancerFileSync");//No I18N
			// bytes stays null for deletes, directory registrations, missing files and read
			// failures, so FILE_DATA is stored as null then.
			byte[] bytes = null;
			File file = new File(filename);
			if (file.exists()) {
				if ("ENTRY_MODIFY".equals(operation) || "ENTRY_CREATE".equals(operation)) {
					try (InputStream fileData = new FileInputStream(file)) {
						bytes = IOUtils.toByteArray(fileData);
					} catch (IOException e) {
						LOGGER.log(Level.INFO, "Read file data failed : ", e); //No I18N
					}
				}
			}
			DataObject dataObj = null;
			Long fileSyncId;
			// The first change to this path inserts a row, and the generated ID is read back from
			// the object the add returns.
			if (syncRow == null) {
				Row newSyncRow = new Row("LoadbalancerFileSync");//No I18N
				newSyncRow.set("MODIFIED_TIME", System.currentTimeMillis());//No I18N
				newSyncRow.set("FILE_NAME", filePath);//No I18N
				Long operation_id = LoadbalancerUtil.getInstance().getFileSyncOperationID(operation);
				newSyncRow.set("OPERATION_ID", operation_id);//No I18N
				newSyncRow.set("FILE_DATA", bytes);//No I18N
				dataObj = DataAccessUtil.getInstance().constructDataObject();
				dataObj.addRow(newSyncRow);
				dataObj = DataAccessUtil.getInstance().add(dataObj);
				fileSyncId = dataObj.getFirstRow("LoadbalancerFileSync").getLong("ID"); //No I18N
			} else {
				// An existing row is updated in place by its ID, including the new operation.
				fileSyncId = syncRow.getLong("ID");//No I18N
				Criteria syncCrit = new Criteria(Column.getColumn("LoadbalancerFileSync", "ID"), fileSyncId, QueryConstants.EQUAL);//No I18N
				UpdateQuery updateQuery = new UpdateQueryImpl("LoadbalancerFileSync");//No I18N
				updateQuery.setCriteria(syncCrit);
				updateQuery.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());//No I18N
				updateQuery.setUpdateColumn("FILE_NAME", filePath);//No I18N
				Long operation_id = LoadbalancerUtil.getInstance().getFileSyncOperationID(operation);
				updateQuery.setUpdateColumn("OPERATION_ID", operation_id);//No I18N
				updateQuery.setUpdateColumn("FILE_DATA", bytes);//No I18N
				DataAccessUtil.getInstance().update(updateQuery);
			}
			DataObject dObject = LoadbalancerUtil.getInstance().getAllOtherServersDO();
			if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {//No I18N
				Row rowObj = null;
				Long serverID = null;
				String scheme = null;
				String name = null;
				String status = null;
				int port = 0;
				for (Iterator<?> i = dObject.getRows("LoadbalancerAppServerDetails"); i.hasNext();) {//No I18N
					rowObj = (Row) i.next();
					serverID = rowObj.getLong("ID");//No I18N
					scheme = rowObj.getString("PROTOCOL");//No I18N
					name = rowObj.getString("NAME");//No I18N
					port = rowObj.getInt("PORT");//No I18N
					status = LoadbalancerUtil.getInstance().getLoadbalancerStatusName(rowObj.getLong("STATUSID"));//No I18N
					// With isOnlyForPrimary only the first primary row is mapped, and notified if
					// connected. Mirror mode maps only disconnected servers and notifies none;
					// normal mode maps all and notifies connected ones. Example: A connected, B
					// disconnected gives B alone in mirror mode, both with A notified in normal
					// mode.
					if (isOnlyForPrimary) {
						if (rowObj.getBoolean("ISPRIMARY")) {//No I18N
							addFileSyncMappingEntry(serverID, fileSyncId);
							if ("CONNECTED".equals(status)) {//No I18N
								LoadbalancerUtil.getInstance().notifyToOtherAppServer("sync_file_metadata_changes", scheme, name, port, null, null, false, null, serverID);//No I18N
							}
							break;
						}
					} else {
						if (isMirrorConcept && "DISCONNECTED".equals(status)) {//No I18N
							addFileSyncMappingEntry(serverID, fileSyncId);
						} else if (!isMirrorConcept) {
							addFileSyncMappingEntry(serverID, fileSyncId);
							if ("CONNECTED".equals(status)) {//No I18N
								LoadbalancerUtil.getInstance().notifyToOtherAppServer("sync_file_metadata_changes", scheme, name, port, null, null, false, null, serverID);//No I18N
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
	}

	/**
	 * Starts a thread that polls every 5 seconds until the attachment path exists and a probe
	 * directory can be created in it, then deletes the probe and copies the local attachment and
	 * media folders there. Status is cleared only if both copies succeed.
	 */
	public static void watchNetworkPath() {
		Thread watchNetworkPath = new Thread() {
			@Override
			public void run() {
				try {
					String attachmentStoragePath = ServiceDeskUtil.getInstance().getAttachmentPath();
					if (attachmentStoragePath != null) {
						File file = new File(attachmentStoragePath);
						File checkIfPresent = new File(attachmentStoragePath, "checkForPresence");//No I18N
						while (!file.exists() || !checkIfPresent.mkdir()) {
							Thread.sleep(5 * 1000);
							// The path is fetched again each round, so a changed setting is picked
							// up while waiting.
							attachmentStoragePath = ServiceDeskUtil.getInstance().getAttachmentPath();
							file = new File(attachmentStoragePath);
							checkIfPresent = new File(attachmentStoragePath, "checkForPresence");//No I18N
						}
						checkIfPresent.delete();
						if (file.exists()) {
							File defaultAttachmentPath = new File(LOCAL_ATTACH_PATH);
							File defaultMediaPath = new File(LOCAL_MEDIA_PATH);
							boolean attachmentsMoved = true;
							boolean mediaMoved = true;
							// An empty or unlistable local folder counts as already moved.
							if (defaultAttachmentPath.listFiles() != null && defaultAttachmentPath.listFiles().length != 0) {
								attachmentsMoved = AttachmentUtil.getInstance().copyAttachmentDirectory(defaultAttachmentPath, new File(attachmentStoragePath + File.separator + "fileAttachments"));//No I18N
							}
							if (defaultMediaPath.listFiles() != null && defaultMediaPath.listFiles().length != 0) {
								mediaMoved = AttachmentUtil.getInstance().copyAttachmentDirectory(defaultMediaPath, new File(attachmentStoragePath + File.separator + "mediaFiles"));//No I18N
							}
							if (!attachmentsMoved || !mediaMoved) {
								LOGGER.log(Level.SEVERE, "Moving Files from DefaultPath to AttachmentPath getting failed");//No I18N
							}
							if (attachmentsMoved && mediaMoved) {
								LoadbalancerUtil.getInstance().setAttachmentPathStatus(false);
							}
						}
					}
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception : ", e);
				}
			}
		};
		watchNetworkPath.start();
	}

	/**
	 * Acts only when load balancing is enabled: the primary switches to standalone itself, while a
	 * secondary records the file for the primary alone and asks the primary to go standalone.
	 */
	private void changesToBeDoneForAttachmentPathDown(String fileName, String operation) throws Exception {
		if (LoadbalancerUtil.getInstance().isEnabled()) {
			if (LoadbalancerUtil.getInstance().isPrimary()) {
				LoadbalancerUtil.getInstance().changeToStandaloneIfAttachPathDown();
			} else {
				addFileSyncEntryForAllSecondary(fileName, operation, false, true);
				LoadbalancerUtil.getInstance().notifyToPrimaryForStandaloneMode("AttachmentPathDown");//No I18N
			}
		}
	}

	/**
	 * Upsert keyed by server and sync row: a new pair is added with IS_SYNCED false, and an
	 * existing pair is set back to false so the server is marked pending again for the latest
	 * content.
	 */
	private void addFileSyncMappingEntry(Long serverID, Long fileSyncID) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("LoadbalancerFileMapping", "APPSERVER_ID"), serverID, QueryConstants.EQUAL);//No I18N 
		cri = cri.and(Column.getColumn("LoadbalancerFileMapping", "FILE_SYNC_ID"), fileSyncID, QueryConstants.EQUAL);//No I18N 
		DataObject dObject = DataAccessUtil.getInstance().get("LoadbalancerFileMapping", cri);
		if (!dObject.containsTable("LoadbalancerFileMapping")) {//No I18N
			dObject = DataAccessUtil.getInstance().constructDataObject();
			Row rowObj = new Row("LoadbalancerFileMapping");//No I18N
			rowObj.set("APPSERVER_ID", serverID);//No I18N
			rowObj.set("FILE_SYNC_ID", fileSyncID);//No I18N
			rowObj.set("IS_SYNCED", false);//No I18N
			dObject.addRow(rowObj);
			dObject = DataAccessUtil.getInstance().add(dObject);
		} else {
			UpdateQuery uQuery = new UpdateQueryImpl("LoadbalancerFileMapping");//No I18N
			uQuery.setUpdateColumn("IS_SYNCED", false);//No I18N
			uQuery.setCriteria(cri);
			DataAccessUtil.getInstance().update(uQuery);
		}
	}
}
