// Stand-in for the host that loads the plug-in: it does the host's part and no more.
package nstream.persist.store.snapshot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nstream.persist.store.s3snapshot.config.Credentials;
import nstream.persist.store.s3snapshot.config.S3SnapshotsConfiguration;

import software.amazon.awssdk.regions.Region;

import swim.structure.Value;
import swim.uri.Uri;

/**
 * {@code snapshot <s3-uri> <folder> <endpoint>} pushes each file of the folder into a new snapshot;
 * {@code restore <s3-uri> <folder> <endpoint>} writes the files of the latest snapshot into the folder.
 */
public final class ExampleHost {

    private static final String TAG = "example";

    private ExampleHost() {
    }

    public static void main(String[] args) {
        if (args.length != 4 || !(args[0].equals("snapshot") || args[0].equals("restore"))) {
            System.err.println("usage: snapshot|restore <s3-uri> <folder> <endpoint>");
            System.exit(2);
        }
        Uri uri = Uri.parse(args[1]);
        Path folder = Path.of(args[2]);
        Value parameters = S3SnapshotsConfiguration.FORM.mold(new S3SnapshotsConfiguration(args[3],
                new Credentials("local", "local"), TAG, Region.US_EAST_1)).toValue();
        try (SnapshotContext context = findService(uri).open(uri, parameters)) {
            if (args[0].equals("snapshot")) {
                snapshot(context, folder);
            } else {
                restore(context, folder);
            }
        } catch (SnapshotException | IOException ex) {
            System.err.println("error: " + ex.getMessage());
            System.exit(1);
        }
    }

    private static SnapshotService findService(Uri uri) throws SnapshotException {
        for (SnapshotService service : ServiceLoader.load(SnapshotService.class)) {
            if (service.canHandle(uri)) {
                return service;
            }
        }
        throw new SnapshotException(String.format("No snapshot service handles %s.", uri));
    }

    private static void snapshot(SnapshotContext context, Path folder) throws SnapshotException, IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        SnapshotWriter writer = context.writeSnapshot();
        for (Path file : files) {
            String name = folder.relativize(file).toString();
            writer.pushFile(name, new FileSupplier() {
                @Override
                public InputStream provide() throws IOException {
                    return Files.newInputStream(file);
                }

                @Override
                public long size() throws IOException {
                    return Files.size(file);
                }
            });
            System.out.println(name);
        }
        writer.close();
    }

    private static void restore(SnapshotContext context, Path folder) throws SnapshotException, IOException {
        Optional<Iterator<SnapshotFile>> latest = context.restoreLatest();
        if (latest.isEmpty()) {
            System.out.println("The store has no snapshot yet.");
            return;
        }
        for (Iterator<SnapshotFile> files = latest.get(); files.hasNext(); ) {
            SnapshotFile file = files.next();
            Path target = folder.resolve(file.getName());
            Files.createDirectories(target.getParent());
            try (InputStream in = file.getContents()) {
                long size = Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                System.out.println(file.getName() + " " + size);
            }
        }
    }
}
