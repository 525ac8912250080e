/*
 * Turns a plug-in archive descriptor into one object holding its name, version, plug-in class,
 * locking settings, configuration pairs, tasks and four file sections. getPAR reads the whole
 * stream into memory and parses it with the JDK DOM parser. It then fills the fields through small
 * helpers that look only at direct children of an element, so deeper elements with the same tag
 * are ignored and, for single values, the first match wins. The constructor alone gives a PAR with
 * only name, version, archive bytes and time stamp; every other field keeps its default.
 */
package com.hp.ov.activator.servicebuilder.model;

import com.hp.ov.activator.util.AttributeValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A plug-in archive as its descriptor, META-INF/par.xml, declares it:
 * <pre>
 * &lt;par&gt;
 *   &lt;name&gt;demo&lt;/name&gt;
 *   &lt;namespace&gt;acme&lt;/namespace&gt;
 *   &lt;description&gt;Demo plug-in&lt;/description&gt;
 *   &lt;version major="1" minor="0" revision="0"/&gt;
 *   &lt;package&gt;com.acme.demo&lt;/package&gt;                 optional
 *   &lt;class&gt;DemoPlugin&lt;/class&gt;
 *   &lt;deployment&gt;1&lt;/deployment&gt;                        optional, 1 when absent
 *   &lt;locking nolock="false"&gt;&lt;arg&gt;1&lt;/arg&gt;&lt;/locking&gt;    optional, absent = no locking
 *   &lt;config name="greeting" value="hello"/&gt;
 *   &lt;task name="hello" description="Says hello" mode="0" exportable="true"&gt;&lt;arg&gt;who&lt;/arg&gt;&lt;/task&gt;
 *   &lt;script name="hello.sh" file="hello.sh" interpreter="/bin/sh"/&gt;
 *   &lt;file name="settings" file="conf/settings.properties"/&gt;
 *   &lt;preprov name="setup.sh" file="setup.sh" dest="/tmp/acme-demo/setup.sh" executable="true"/&gt;
 *   &lt;jar name="util" file="util.jar"/&gt;
 * &lt;/par&gt;
 * </pre>
 * A file attribute is the path below the section directory.
 */
public class PAR {

    private String name;
    private String nameSpace;
    private String description;
    private int major;
    private int minor;
    private int revision;
    private String packageName;
    private String className;
    /**
     * Stays 1 unless the descriptor has a deployment element.
     */
    private int deployment = 1;
    /**
     * With no locking element, noLock stays true and lockingArgs stays empty; getPAR overwrites
     * both only when that element is present.
     */
    private boolean noLock = true;
    private int[] lockingArgs = new int[0];
    private AttributeValue[] configParams = new AttributeValue[0];
    /**
     * Until getPAR replaces them, all five sections share this one empty component, so a PAR built
     * by the constructor alone reports each section as empty rather than null.
     */
    private PARComponent atomicServices = new PARComponent(new ArrayList());
    private PARComponent scripts = atomicServices;
    private PARComponent files = atomicServices;
    private PARComponent preprov = atomicServices;
    private PARComponent jars = atomicServices;
    private byte[] pluginData;
    private long lastModifiedTime;

    /**
     * A PAR known by name and version only.
     */
    public PAR(String name, String nameSpace, String description, int major, int minor, int revision,
            byte[] pluginData, long lastModifiedTime) {
        this.name = name;
        this.nameSpace = nameSpace;
        this.description = description;
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.pluginData = pluginData;
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * Parses the descriptor from the stream, which is read to its end and not closed.
     */
    public static PAR getPAR(InputStream in) throws Exception {
        return getPAR(in, null, 0L);
    }

    /**
     * Parses the descriptor from the stream and keeps the archive's bytes and time stamp.
     */
    public static PAR getPAR(InputStream in, byte[] jar, long lastModified) throws Exception {
        // readAllBytes reads the stream to its end but does not close it; malformed XML makes
        // parse throw.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(in.readAllBytes())).getDocumentElement();
        // The version element is required: without it child returns null and getAttribute throws,
        // and a missing attribute reads as an empty string, which parseInt rejects.
        Element version = child(root, "version");
        // Name, namespace and description are null when their elements are absent.
        PAR par = new PAR(text(root, "name"), text(root, "namespace"), text(root, "description"),
                Integer.parseInt(version.getAttribute("major")), Integer.parseInt(version.getAttribute("minor")),
                Integer.parseInt(version.getAttribute("revision")), jar, lastModified);
        par.packageName = text(root, "package");
        par.className = text(root, "class");
        // The text is trimmed before parsing, so "<deployment> 0 </deployment>" gives 0.
        if (text(root, "deployment") != null) {
            par.deployment = Integer.parseInt(text(root, "deployment"));
        }
        Element locking = child(root, "locking");
        if (locking != null) {
            // A missing nolock attribute reads as "", which parseBoolean turns into false, so a
            // locking element turns locking on unless it says nolock="true"; for example,
            // <locking><arg>1</arg><arg>2</arg></locking> gives noLock false and args {1, 2}.
            par.noLock = Boolean.parseBoolean(locking.getAttribute("nolock"));
            List<Element> args = children(locking, "arg");
            par.lockingArgs = new int[args.size()];
            for (int i = 0; i < args.size(); i++) {
                // Non-numeric arg text throws NumberFormatException.
                par.lockingArgs[i] = Integer.parseInt(args.get(i).getTextContent().trim());
            }
        }
        List<Element> config = children(root, "config");
        par.configParams = new AttributeValue[config.size()];
        for (int i = 0; i < config.size(); i++) {
            // A missing name or value attribute becomes an empty string, not null.
            par.configParams[i] = new AttributeValue(config.get(i).getAttribute("name"), config.get(i).getAttribute("value"));
        }
        List tasks = new ArrayList();
        for (Element task : children(root, "task")) {
            List<Element> args = children(task, "arg");
            String[] names = new String[args.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = args.get(i).getTextContent().trim();
            }
            // An absent mode means 0; mode="2" gives 2.
            String mode = task.getAttribute("mode");
            // Every task takes the PAR's namespace, since the task element has none of its own.
            tasks.add(new AtomicService(task.getAttribute("name"), par.nameSpace, task.getAttribute("description"),
                    names, mode.isEmpty() ? 0 : Integer.parseInt(mode), Boolean.parseBoolean(task.getAttribute("exportable"))));
        }
        par.atomicServices = new PARComponent(tasks);
        // Each section keeps its elements in document order.
        par.scripts = files(root, "script");
        par.files = files(root, "file");
        par.preprov = files(root, "preprov");
        par.jars = files(root, "jar");
        return par;
    }

    private static PARComponent files(Element root, String tag) {
        List files = new ArrayList();
        for (Element e : children(root, tag)) {
            // dest and interpreter are null when their attributes are absent, so PARFile.toString
            // leaves them out; executable is false unless the attribute is "true", in any letter
            // case.
            files.add(new PARFile(e.getAttribute("name"), e.getAttribute("file"),
                    e.hasAttribute("dest") ? e.getAttribute("dest") : null,
                    Boolean.parseBoolean(e.getAttribute("executable")),
                    e.hasAttribute("interpreter") ? e.getAttribute("interpreter") : null));
        }
        return new PARComponent(files);
    }

    /**
     * Matches the node name exactly; the factory's default parser is not namespace-aware, so a
     * prefixed tag such as x:task does not match "task".
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        // When several children match, only the first counts.
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        // Returns the trimmed text of the element, including any text inside nested elements.
        return e == null ? null : e.getTextContent().trim();
    }

    public String getName() {
        return name;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * @return namespace.name
     */
    public String getFullName() {
        // Namespace acme and name demo give "acme.demo".
        return nameSpace + "." + name;
    }

    public String getDescription() {
        return description;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRevision() {
        return revision;
    }

    public String getClassName() {
        return className;
    }

    /**
     * @return the plug-in class's package, or null
     */
    public String getPackage() {
        return packageName;
    }

    public AttributeValue[] getConfigParams() {
        return configParams;
    }

    public PARComponent getAtomicServices() {
        return atomicServices;
    }

    public PARComponent getPARScripts() {
        return scripts;
    }

    public PARComponent getPARFiles() {
        return files;
    }

    public PARComponent getPARPreprov() {
        return preprov;
    }

    public PARComponent getPARJARs() {
        return jars;
    }

    /**
     * @return the archive's bytes, or null when the PAR was read without them
     */
    public byte[] getPluginData() {
        return pluginData;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * @return 0 when the PAR's scripts and files are never copied to targets
     */
    public int getDeployment() {
        return deployment;
    }

    public int[] getLockingArgs() {
        return lockingArgs;
    }

    public boolean getNoLock() {
        return noLock;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PAR ").append(name).append(" in namespace ").append(nameSpace)
                .append(", version ").append(major).append('.').append(minor).append('.').append(revision).append('\n');
        sb.append("Description: ").append(description).append('\n');
        // The package prefix is left out when there is none; com.acme.demo and DemoPlugin give
        // "com.acme.demo.DemoPlugin".
        sb.append("Class: ").append(packageName == null ? "" : packageName + ".").append(className).append('\n');
        for (int i = 0; i < atomicServices.getSize(); i++) {
            // The cast holds because getPAR fills this section only with AtomicService objects,
            // and a constructor-only PAR has no tasks.
            AtomicService task = (AtomicService) atomicServices.get(i);
            sb.append("Task: ").append(task.getName()).append(Arrays.toString(task.getArgs())).append('\n');
        }
        // Labels and components are paired by index, so both arrays must keep the same order; a
        // line reads like "scripts: hello.sh (hello.sh, interpreter /bin/sh)".
        String[] sections = { Project.SCRIPTS, Project.FILES, Project.PREPROV, Project.LIB };
        PARComponent[] components = { scripts, files, preprov, jars };
        for (int s = 0; s < sections.length; s++) {
            for (int i = 0; i < components[s].getSize(); i++) {
                sb.append(sections[s]).append(": ").append(components[s].get(i)).append('\n');
            }
        }
        return sb.toString();
    }
}
