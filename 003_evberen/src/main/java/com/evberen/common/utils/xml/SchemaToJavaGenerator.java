package com.evberen.common.utils.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Development tool: generates the JAXB classes of an XML schema with the JDK/JAXB {@code xjc}
 * command, which must be on the path.
 *
 * <p>Arguments: the schema file, then optionally the output folder (default
 * {@code src/main/java}) and the target package (default: derived by xjc from the namespace).
 */
public class SchemaToJavaGenerator {

    public static void main(String... args) {
        if (args.length == 0) {
            System.err.println("Usage: SchemaToJavaGenerator <schema.xsd> [output dir] [package]");
            return;
        }
        File outputDir = new File(args.length > 1 ? args[1] : "src/main/java");
        List<String> command = new ArrayList<>(List.of("xjc", "-npa", "-d", outputDir.getPath()));
        if (args.length > 2) {
            command.add("-p");
            command.add(args[2]);
        }
        command.add(args[0]);
        try {
            outputDir.mkdirs();
            int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
            if (exitCode != 0) {
                System.err.println("xjc failed with exit code " + exitCode);
            }
        } catch (IOException e) {
            System.err.println("Could not run xjc: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
