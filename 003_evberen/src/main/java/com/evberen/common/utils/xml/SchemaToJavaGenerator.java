package com.evberen.common.utils.xml;

import com.sun.tools.xjc.Driver;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Development tool: generates the JAXB classes of an XML schema with JAXB's schema compiler
 * (xjc, from the build's dependencies).
 *
 * <p>Arguments: the schema, a file or a class path location (e.g. {@code xsd/speaker/SpeakerLibrary.xsd}),
 * then optionally the output folder (default {@code src/main/java}) and the target package
 * (default: derived by xjc from the namespace).
 */
public class SchemaToJavaGenerator {

    public static void main(String... args) {
        if (args.length == 0) {
            System.err.println("Usage: SchemaToJavaGenerator <schema.xsd> [output dir] [package]");
            return;
        }
        // A relative path is resolved against the working directory, so run the tool from the
        // project folder.
        File outputDir = new File(args.length > 1 ? args[1] : "src/main/java");
        // -npa stops xjc from writing package-level annotations (package-info.java).
        List<String> command = new ArrayList<>(List.of("-npa", "-d", outputDir.getPath()));
        if (args.length > 2) {
            command.add("-p");
            command.add(args[2]);
        }
        // A schema that is no file is looked up on the class path, where the program reads it.
        URL resource = SchemaToJavaGenerator.class.getClassLoader().getResource(args[0]);
        // An existing file wins over the class path. A name found in neither is passed unchanged,
        // and xjc reports it.
        command.add(new File(args[0]).exists() || resource == null ? args[0] : resource.toExternalForm());
        try {
            // Created first because xjc will not write into a missing directory.
            outputDir.mkdirs();
            int exitCode = Driver.run(command.toArray(new String[0]), System.out, System.err);
            if (exitCode != 0) {
                // Failures are only printed; the program still exits normally.
                System.err.println("xjc failed with exit code " + exitCode);
            }
        } catch (Exception e) {
            System.err.println("Could not run xjc: " + e.getMessage());
        }
    }

}
