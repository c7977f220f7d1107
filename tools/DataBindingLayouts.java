import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The layout step of androidx.databinding's compiler, as the Android Gradle plugin runs it: strips the
 * data binding markup from the layouts, writes the layout info files that the annotation processor
 * reads, and writes the abstract *Binding classes.
 * Arguments: app package, res folder, work folder (gets res/, layout-info/, class-log/), Java output.
 */
public class DataBindingLayouts {
    public static void main(String[] args) throws Exception {
        String appPackage = args[0];
        File work = new File(args[2]);
        File layoutInfo = new File(work, "layout-info");
        File classLog = new File(work, "class-log");
        File binderLog = new File(work, "binder-log");
        classLog.mkdirs();
        binderLog.mkdirs();
        JavaFileWriter writer = new SourceWriter(new File(args[3]));

        LayoutXmlProcessor processor = new LayoutXmlProcessor(appPackage, writer, file -> file, true);
        processor.processResources(
                new LayoutXmlProcessor.ResourceInput(false, new File(args[1]), new File(work, "res")), false, true);
        processor.writeLayoutInfoFiles(layoutInfo);

        File[] infoFiles = layoutInfo.listFiles();
        List<File> outOfDate = infoFiles == null ? Collections.emptyList() : Arrays.asList(infoFiles);
        LayoutInfoInput.Args binderArgs = new LayoutInfoInput.Args(outOfDate, Collections.emptyList(), layoutInfo,
                Collections.emptyList(), classLog, binderLog, appPackage,
                false, null, true, false, true);
        new BaseDataBinder(new LayoutInfoInput(binderArgs), (pkg, layout) -> appPackage).generateAll(writer);
    }

    private static class SourceWriter extends JavaFileWriter {
        private final File root;

        SourceWriter(File root) {
            this.root = root;
        }

        @Override
        public void writeToFile(String canonicalName, String contents) {
            writeToFile(new File(root, canonicalName.replace('.', '/') + ".java"), contents);
        }

        @Override
        public void deleteFile(String canonicalName) {
            new File(root, canonicalName.replace('.', '/') + ".java").delete();
        }
    }
}
