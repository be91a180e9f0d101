package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * Swazzler executor that applies the swazzling directives to a single class.
 */
@Deprecated
public class SwazzleExecutor {

    /**
     * Instance of the Javassist ClassPool API.
     */
    final ClassPool classPool;

    /**
     * The Swazzler instance that will actually swazzle each class.
     */
    final Swazzler swazzler;

    /**
     * The Swazzler plugin extension settings.
     */
    final SwazzlerExtension swazzlerExtension;

    /**
     * Tracks which classes were swazzled and which were not.
     */
    final SmartSwazzlingManager smartSwazzlingManager;

    /**
     * Constructor.
     *
     * @param classPool         the in-memory access to the classes
     * @param swazzler          the Swazzler instance for swazzling classes
     * @param swazzlerExtension the Swazzler plugin extension settings
     * @throws IllegalArgumentException if the class pool or Swazzler instances are null
     */
    public SwazzleExecutor(ClassPool classPool, Swazzler swazzler,
                           SwazzlerExtension swazzlerExtension,
                           SmartSwazzlingManager smartSwazzlingManager) {
        if (classPool == null) {
            throw new IllegalArgumentException("Class pool instance is null.");
        }
        if (swazzler == null) {
            throw new IllegalArgumentException("Swazzler instance is null.");
        }

        // The manager and extension are not null-checked, but swazzleFile dereferences both, so a
        // null here fails only when the first class is processed.
        this.smartSwazzlingManager = smartSwazzlingManager;
        this.classPool = classPool;
        this.swazzler = swazzler;
        this.swazzlerExtension = swazzlerExtension;
    }

    /**
     * Swazzles a class file and writes the result to a directory.
     *
     * @param file     the class file to modify
     * @param destDir  the directory to write the file to
     * @throws SwazzlerException if the class file could not be swazzled successfully
     */
    public boolean swazzleFile(File file, File destDir) throws SwazzlerException {
        return swazzleFile(file, destDir, null);
    }

    /**
     * Swazzles a class file and writes the result to a directory.
     *
     * @param file     the class file to modify
     * @param destDir  the directory to write the file to
     * @throws SwazzlerException if the class file could not be swazzled successfully
     */
    public boolean swazzleFile(File file, File destDir, String artifact) throws SwazzlerException {
        if (destDir == null) {
            throw new IllegalArgumentException("Destination directory is null.");
        }
        if (file == null) {
            throw new IllegalArgumentException("Class file is null.");
        }
        if (!destDir.exists()) {
            throw new IllegalArgumentException("Destination directory does not exist: " + destDir.getPath());
        }
        if (!file.exists()) {
            throw new SwazzlerException("Input file does not exist: " + file);
        }
        if (!FileUtils.isClassFile(file.getName())) {
            throw new SwazzlerException("Input file is not a Java class file: " + file);
        }

        boolean modifiedFile = false;

        try {
            final CtClass clazz;

            try (InputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                clazz = classPool.makeClass(in);
            }

            if (clazz != null) {
                final List<ClassDirective> classDirectives = swazzler.getClassDirectives(clazz);
                final List<InterfaceDirective> interfaceDirectives = swazzler.getInterfaceDirectives(clazz);

                // A class that no directive applies to is only recorded and never written to the
                // destination directory; the method then returns false.
                if (classDirectives.isEmpty() && interfaceDirectives.isEmpty()) {

                    smartSwazzlingManager.addUnswazzledClass(artifact, clazz.getName());
                } else {
                    // Classes created by the pool may already be frozen, and Javassist refuses to
                    // modify a frozen class, so it is thawed before any swazzling.
                    clazz.defrost();
                    modifiedFile = true;

                    // The pre-swazzle hook runs once, before any directive, whatever the number of
                    // directives.
                    swazzler.onPreSwazzleClass(clazz);

                    for (ClassDirective classDirective : classDirectives) {
                        swazzler.swazzleClass(clazz, classDirective);
                    }

                    // Class directives are applied before interface directives, so interface
                    // changes see the class changes already made.
                    for (InterfaceDirective interfaceDirective : interfaceDirectives) {
                        swazzler.swazzleClass(clazz, interfaceDirective);
                    }

                    smartSwazzlingManager.addSwazzledClass(artifact, clazz.getName());
                    // The output name is encoded only when the extension enables it and the input
                    // file name was itself encoded, so plain input names stay plain.
                    final boolean encodeClassName = swazzlerExtension.getEncodeExtractedFileNames().get()
                            && FileUtils.isEncodedClassFile(file.getName());

                    try (OutputStream os = makeFileOutput(clazz.getName(), destDir.getPath(), encodeClassName)) {
                        // toBytecode freezes the class again, so it is thawed afterwards and the
                        // pool copy stays modifiable for later use.
                        os.write(clazz.toBytecode());
                    }

                    clazz.defrost();
                }
            } else {
                // Javassist normally returns a class or throws, but a null result is still treated
                // as a failure.
                throw new SwazzlerException("Class could not be loaded from file: " + file.getPath());
            }
        } catch (Exception e) {
            throw new SwazzlerException("An exception was thrown while swazzling the class.", e);
        }

        return modifiedFile;
    }

    /**
     * Gets an output stream for saving a modified class file.
     *
     * @param className        the name of the class
     * @param directoryName    the path to the directory to store the file
     * @param encodeClassName  whether the class file name should be encoded into an obfuscated string
     * @return the output stream
     * @throws FileNotFoundException if the path and filename are invalid, or if the file is otherwise inaccessible
     */
    private DataOutputStream makeFileOutput(String className, String directoryName, boolean encodeClassName)
        throws FileNotFoundException {
        // A class name such as a.b.C written to /out becomes /out/a/b/C.class, with one directory
        // per package segment.
        String fileName = directoryName + File.separatorChar + className.replace('.', File.separatorChar) + ".class";

        if (encodeClassName) {
            // Encoding happens before the directory is derived, so the directories created below
            // follow the encoded path.
            fileName = FileUtils.encodeFileName(fileName);
        }

        int pos = fileName.lastIndexOf(File.separatorChar);

        // A position of zero means the only separator is the leading root, so no parent directory
        // has to be created.
        if (pos > 0) {
            final String dir = fileName.substring(0, pos);

            if (!dir.equals(".")) {
                // The result of mkdirs is ignored; if the directory cannot be made, the
                // FileOutputStream below throws instead.
                new File(dir).mkdirs();
            }
        }

        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
    }
}
