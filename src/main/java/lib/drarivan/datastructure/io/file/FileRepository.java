/*
 * Keeps a directory of serialized entities, one file per entity, stored under a subfolder per
 * group, and keeps an in-memory registry that maps each id and group to its file and parsed
 * header. reload scans the directory and parses headers in parallel to refill the registry. store
 * writes through a per-thread temporary file and then renames it into place. load and loadAll read
 * entities back through the serializer, filling the registry lazily for entries not yet known.
 * Static helpers zip, unzip, copy, search and delete file trees.
 */
package lib.drarivan.datastructure.io.file;

import app.model.GroupRegistry;
import app.model.Identifiable;
import app.model.Identifier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lib.drarivan.datastructure.io.file.FileSerializer.FileHeader;
import lombok.SneakyThrows;

public class FileRepository {
    /**
     * Reads headers and reads and writes entities; every file operation in this class passes
     * through it.
     */
    private FileSerializer serializer = null;
    /**
     * Cache of FileEntry objects keyed by id and group; reload clears and refills it, store and
     * getOrLoadEntry add to it, remove drops from it.
     */
    private GroupRegistry registry = null;
    /**
     * Lower-cased and trimmed by the constructor, so both file names and the reload pattern use
     * the lower-case form.
     */
    private String extension = null;
    private File directory = null;
    private boolean verbose = false;
    
    /**
     * Reads only the header from disk, not the whole entity, and does not touch the registry;
     * returns null when the resolved file does not exist.
     */
    private FileEntry loadEntry(Identifier identifier) throws Exception {
        if (verbose)
            System.out.println(">>> Load File Description: " + identifier);
        
        File file = resolveFile(identifier, false);
        
        if (!file.exists())
            return null;
        
        // Runs the same Callable that reload submits to its pool, but here on the calling thread.
        FileHeader header = headerLoader(file).call();
        
        return new FileEntry(file, header);
    }

    /**
     * Reloads several repositories at once, each on its own pool task.
     */
    public static void reloadAll(FileRepository... repositories) throws InterruptedException, ExecutionException {
        ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        
        try {
            Future[] futures = new Future[repositories.length];

            for (int i = 0; i < futures.length; i++) {
                FileRepository repository = repositories[i];
                
                futures[i] = pool.submit(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            repository.reload();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            // Waiting on every future makes the method return only after all reloads have ended.
            for (int i = 0; i < futures.length; i++)
                futures[i].get();
        } finally {
            pool.shutdown();
        }
    }
    
    /**
     * Walks the tree depth-first with an explicit stack instead of recursion, and tests the regex
     * case-insensitively against the whole file name, not the path. A root that is not a directory
     * yields an empty list.
     */
    public static List listFilesMatching(File root, final String regex) {
        List<File> files = new ArrayList<>(1024);
        Stack<File> stack = new Stack<>();
        final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        if (root.isDirectory())
            stack.push(root);

        while (stack.size() > 0) {
            File[] subItems = stack.pop().listFiles();
            
            // listFiles returns null for unreadable directories; they are skipped.
            if (subItems == null)
                continue;
            
            for (File fileOrDirectory : subItems) {
                if (fileOrDirectory.isDirectory())
                    stack.push(fileOrDirectory);
                else {
                    if (pattern.matcher(fileOrDirectory.getName()).matches())
                        files.add(fileOrDirectory);
                }
            }
        }

        return files;
    }

    private Identifier[] toIdentifiers(FileHeader[] headers) {
        Identifier[] identifiers = new Identifier[headers.length];

        for (int i = 0; i < headers.length; i++)
            identifiers[i] = headers[i].getIdentifier();

        return identifiers;
    }
    
    /**
     * Extracts every entry below outputDirectory, creating parent folders as needed, and closes
     * the zip stream when done. With overwrite false, files that already exist are left untouched.
     */
    public static void unzip(ZipInputStream zipInput, File outputDirectory, boolean overwrite) throws IOException {
        if (!outputDirectory.exists())
            outputDirectory.mkdir();

        ZipEntry entry = null;
        String basePath = outputDirectory.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/out2" from passing the prefix test for
        // base "/out".
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        while ((entry = zipInput.getNextEntry()) != null) {
            File outputFile = new File(outputDirectory.getAbsolutePath() + File.separator + entry.getName());
            String outputPath = outputFile.getCanonicalPath();
            
            // Canonical paths resolve ".." parts, so an entry such as "../x" that lands outside
            // the target raises IOException before anything is written.
            if (!outputPath.equals(basePath) && !outputPath.startsWith(basePrefix))
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            
            if (!entry.isDirectory()) {
                if (!outputFile.getParentFile().exists())
                    outputFile.getParentFile().mkdirs();
                
                // Overwrite or ignore existing files:
                if (!outputFile.exists() || (outputFile.exists() && overwrite)) {
                    try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                        byte[] bytesIn = new byte[4096];
                        int read = 0;
                        
                        while ((read = zipInput.read(bytesIn)) != -1)
                            output.write(bytesIn, 0, read);
                    }
                }
            } else
                outputFile.mkdirs();

            // Moves on to the next entry; the read loop above stops at -1 at the end of each
            // entry, not at the end of the archive.
            zipInput.closeEntry();
        }

        zipInput.close();
    }
    
    @SneakyThrows
    private static void addToZip(File file, String groupName, ZipOutputStream output) {
        if (file.isHidden())
            return;

        if (file.isDirectory()) {
            // Zip folder entries are marked by a trailing "/".
            if (groupName.endsWith("/"))
                output.putNextEntry(new ZipEntry(groupName));
            else
                output.putNextEntry(new ZipEntry(groupName + "/"));

            output.closeEntry();

            // Children are named with "/" no matter what the platform separator is, as the zip
            // format expects.
            for (File subfile : file.listFiles())
                addToZip(subfile, groupName + "/" + subfile.getName(), output);
        } else {
            try (FileInputStream input = new FileInputStream(file)) {
                ZipEntry entry = new ZipEntry(groupName);
                output.putNextEntry(entry);

                byte[] bytesIn = new byte[1024];
                int read = 0;

                while ((read = input.read(bytesIn)) >= 0)
                    output.write(bytesIn, 0, read);
            }
        }
    }

    @SneakyThrows
    public static void zip(File input, File output, boolean includeRoot) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(output))) {
            if (!includeRoot)
                for (File file : input.listFiles())
                    addToZip(file, file.getName(), out);
            else
                addToZip(input, input.getName(), out);
        }
    }
    
    /**
     * Creates the target folder if it is missing, then copies each child through copy, which
     * recurses into subfolders.
     */
    private static void copyDirectory(File source, File target, boolean overwrite) {
        if (!target.exists())
            target.mkdir();

        for (String name : source.list())
            copy(new File(source, name), new File(target, name), overwrite);
    }
    
    public static void copy(File source, File target, boolean overwrite) {
        if (source.isDirectory())
            copyDirectory(source, target, overwrite);
        else
            copyFile(source, target, overwrite);
    }

    @SneakyThrows
    private static void copyFile(File source, File target, boolean overwrite) {
        // With overwrite false, an existing target is kept as is and nothing is read from source.
        if (!overwrite && target.exists())
            return;

        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
    }

    /**
     * Children are deleted first, since File.delete fails on a folder that is not empty. Only the
     * root's own delete result is returned.
     */
    public static boolean deleteRecursively(File rootfile) {
        File[] files = rootfile.listFiles();

        if (files != null)
            for (File file : files)
                deleteRecursively(file);

        return rootfile.delete();
    }
    
    // Temporary files carry the id of the writing thread as suffix.
    private File resolveFile(Identifier identifier, boolean temporary) {
        if (identifier == null)
            throw new IllegalArgumentException("Null Identifier argument.");
        
        // Example: id "abc", group "Users", extension "xml" give directory/users/ABC.xml, and for
        // a temporary file on thread 17, directory/users/ABC.xml.tmp_17. Since the thread id is in
        // the name, two threads storing the same entity write to different temporary files.
        String fileName = identifier.getId().toUpperCase() + "." + extension + (temporary ? ".tmp_" + Thread.currentThread().getId() : "");
        String separator = File.separator;
        
        return new File(directory.getAbsolutePath() + separator + identifier.getGroup().toLowerCase() + separator + fileName);
    }
    
    /**
     * Looks in the registry first and reads from disk only on a miss, caching what it finds;
     * returns null when neither has the entry.
     */
    private FileEntry getOrLoadEntry(Identifier identifier) throws Exception {
        if (identifier == null)
            throw new IllegalArgumentException("Null Identifier argument.");
        
        FileEntry entry = (FileEntry)registry.getItem(identifier.getId(), identifier.getGroup());
        
        if (entry != null)
            return entry;

        entry = loadEntry(identifier);
        
        if (entry != null)
            registry.addItem(entry);
        
        return entry;
    }
    
    /**
     * Rebuilds the registry from disk: it finds every file with the repository's extension and
     * parses their headers in parallel. Since the registry is cleared first, a caller may see it
     * partly filled until this returns.
     */
    public synchronized void reload() {
        long start = System.currentTimeMillis();
        ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        
        try {
            registry.clear();
            
            // Example: extension "xml" gives ".*\.xml$", which with the case-insensitive match
            // also takes "A.XML".
            List<File> files = listFilesMatching(directory, ".*\\." + extension + "$");
            Future<FileHeader>[] futures = new Future[files.size()];

            for (int i = 0; i < futures.length; i++)
                futures[i] = pool.submit(headerLoader(files.get(i)));

            // Futures are read in file order, so when two files share an identifier, the first one
            // listed stays registered. The second raises the duplicate exception, which the catch
            // below only prints.
            for (int i = 0; i < futures.length; i++) {
                try {
                    FileHeader header = futures[i].get();

                    if (header != null) {
                        Identifier ident = header.getIdentifier();
                        
                        if (registry.containsItem(ident.getId(), ident.getGroup()))
                            throw new IllegalArgumentException("Duplicate file found: [" + ident.toKey() + "] (" + files.get(i).getAbsolutePath() + ")");
                        
                        registry.addItem(new FileEntry(files.get(i), header));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            pool.shutdown();
        }
        
        if (verbose)
            System.out.println(">>> Reload dir in " + (System.currentTimeMillis() - start) + "ms (*." + extension + "): " + directory.getAbsolutePath());
    }

    /**
     * Removes from both the registry and disk; returns false when the entry is unknown, otherwise
     * the result of deleting the file.
     */
    public synchronized boolean remove(String id, String group) {
        if (contains(id, group))
            return ((FileEntry)registry.removeItem(id, group)).getFile().delete();
        else
            return false;
    }
    
    /**
     * Serializes the entity to a temporary file beside its target and only then renames it into
     * place, so readers never see a half-written target file.
     */
    public void store(Identifiable entity) throws Exception {
        File temp = resolveFile(entity.getIdentifier(), true);
        File file = resolveFile(entity.getIdentifier(), false);
        File dir = new File(file.getParentFile().getAbsolutePath());
        
        if (!dir.exists())
            dir.mkdirs();
        
        try (FileOutputStream out = new FileOutputStream(temp)) {
            serializer.writeEntity(entity, temp.toURI(), out);
            
            out.flush();
        } catch (Exception ex) {
            // The partial temporary file is removed before the failure is passed on.
            temp.delete();
            throw ex;
        }
        
        // Replacing the file and re-reading the header run as one step for the other synchronized
        // methods. Serialization above runs without the lock to keep the lock short.
        synchronized(this) {
            if (!temp.renameTo(file))
                throw new IOException("Unable to replace " + file);
            
            // Update the header information!
            registry.addItem(loadEntry(entity.getIdentifier()));
        }
        
        if (verbose)
            System.out.println(">>> Store File: " + entity.getIdentifier());
    }
    
    public boolean contains(String id, String group) {
        return registry.containsItem(id, group);
    }
    
    public synchronized FileSerializer.FileHeader getHeader(Identifier identifier) {
        return findHeader(identifier.getId(), identifier.getGroup());
    }

    public synchronized FileSerializer.FileHeader findHeader(String id, String group) {
        FileEntry entry = (FileEntry)registry.getItem(id, group);
        
        return entry == null ? null : entry.getHeader();
    }

    /**
     * Collects the headers of one group, leaving out ids that have no entry, and sorts them with
     * their compareTo, which for DefaultFileHeader compares identifiers.
     */
    public FileSerializer.FileHeader[] getHeaders(String groupName) {
        Set<String> names = getNames(groupName);
        List<FileSerializer.FileHeader> entries = new ArrayList<>();

        for (String name : names) {
            FileSerializer.FileHeader header = findHeader(name, groupName);
           
            if (header != null)
                entries.add(header);
        }

        FileSerializer.FileHeader[] headers = new FileSerializer.FileHeader[entries.size()];
        
        entries.toArray(headers);
        Arrays.sort(headers);
        
        return headers;
    }
    
    /**
     * Headers are sorted within each group, while groups follow the iteration order of the
     * registry's key set.
     */
    public FileSerializer.FileHeader[] getAllHeaders() {
        List<FileSerializer.FileHeader> headers = new ArrayList<>();

        for (String key : (Set<String>) getKeys()) {
            FileSerializer.FileHeader[] groupHeaders = getHeaders(key);
            
            for (FileSerializer.FileHeader hdr : groupHeaders)
                headers.add(hdr);
        }
        
        return (FileSerializer.FileHeader[])headers.toArray(new FileSerializer.FileHeader[headers.size()]);
    }

    public FileEntry getEntry(String id, String group) {
        return (FileEntry)registry.getItem(id, group);
    }
    
    /**
     * Returns 0 both when the identifier is unknown and when its file has vanished from disk.
     */
    public long getFileSize(Identifier identifier) throws Exception {
        FileEntry entry = getOrLoadEntry(identifier);
        
        return entry != null && entry.getFile().exists() ? entry.getFile().length() : 0;
    }
    
    public Set getKeys() {
        return registry.getGroupIds();
    }

    /**
     * Copies the group ids into an array and sorts it in natural String order.
     */
    public String[] getSortedKeys() {
        Set list = getKeys();
        String[] array = (String[])list.toArray(new String[list.size()]);
        
        Arrays.sort(array);
        
        return array;
    }

    public Identifier[] getIdentifiers(String groupName) {
        return toIdentifiers(getHeaders(groupName));
    }

    /**
     * Reads the item ids of one group straight from the registry.
     */
    public Set getNames(String groupName) {
        return registry.getOrCreateGroup(groupName).getItemIds();
    }
    
    public Identifier[] getAllIdentifiers() {
        return toIdentifiers(getAllHeaders());
    }
    
    // (Thread Callbacks)
    
    protected Callable<FileHeader> headerLoader(final File file) {
        return new Callable<FileHeader>() {

            @Override
            @SneakyThrows
            public FileHeader call() {
                try (FileInputStream input = new FileInputStream(file)) {
                    return serializer.readHeader(file.toURI(), input);
                }
            }
        };
    }
    
    /**
     * Reads a whole entity; returns null when no file exists for the identifier.
     */
    protected Callable<Identifiable> entityLoader(final Identifier identifier) {
        return new Callable<Identifiable>() {

            @Override
            public Identifiable call() throws Exception {
                FileEntry entry = getOrLoadEntry(identifier);
                
                if (entry == null)
                    return null;
                
                File file = entry.getFile();
                try (FileInputStream fin = new FileInputStream(file)) {
                    return serializer.readEntity(file.toURI(), fin);
                }
            }
        };
    }
    
    // (Accessors)

    public FileSerializer getSerializer() {
        return serializer;
    }

    @SneakyThrows
    public synchronized Identifiable load(Identifier identifier) {
        if (verbose)
            System.out.println(">>> Load File: " + identifier);
    
        return entityLoader(identifier).call();
    }

    public synchronized Identifiable load(String id, String group) {
        return load(Identifier.of(id, group));
    }

    /**
     * Loads entities in parallel, returning them in the order of identifiers, with null for each
     * identifier that has no file. If any load fails, get throws and no list is returned.
     */
    public synchronized List loadAll(Identifier... identifiers) throws InterruptedException, ExecutionException {
        ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        
        try {
            Future[] futures = new Future[identifiers.length];
            List<Identifiable> items = new ArrayList<>();
            
            for (int i = 0; i < futures.length; i++)
                futures[i] = pool.submit(entityLoader(identifiers[i]));

            for (int i = 0; i < futures.length; i++)
                items.add((Identifiable)futures[i].get());
                
            for (int i = 0; i < futures.length; i++)
                if (verbose)
                    System.out.println(">>> Load File (async): " + identifiers[i]);

            return items;
        } finally {
            pool.shutdown();
        }
    }

    // (Constructor)
    
    public FileRepository(File directory, String extension, FileSerializer serializer) {
        if (!directory.exists()) // Create the directory if it does not exist.
            directory.mkdir();
        
        if (!directory.isDirectory())
            throw new IllegalArgumentException("File Management: " + directory.getAbsolutePath() + " is not a directory.");
        
        registry = new GroupRegistry(directory.getName());
        this.extension = extension.toLowerCase().trim();
        this.serializer = serializer;
        this.directory = directory;
    }
    
    // (Entry Description)
    
    public static class FileEntry implements Identifiable {
        private File file;
        private FileHeader header;

        @Override
        public Identifier getIdentifier() {
            return header.getIdentifier();
        }
        
        public FileHeader getHeader() {
            return header;
        }
        
        public File getParent() {
            return file.getParentFile();
        }
        
        public File getFile() {
            return file;
        }

        public String getName() {
            return file.getName();
        }
        
        public FileEntry(File file, FileHeader header) {
            this.file = file;
            this.header = header;
        }
    }
}
