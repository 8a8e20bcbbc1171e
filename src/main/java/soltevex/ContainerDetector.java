/*
 * Reports whether the process runs inside a container, working out the answer once and caching it
 * in a static field. Detection first tries to load a marker class; if the class exists, the answer
 * is true at once. Otherwise it reads /proc/self/cgroup, lowercases it and looks for a set of
 * marker substrings.
 */
package soltevex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ContainerDetector {

    /**
     * Null means the answer is not yet computed; the first isRunningInContainer call fills it.
     */
    private static Boolean containerCache = null;

    /**
     * Returns the file's lines, each followed by '\n', or null on any read error; the reader is
     * closed whenever it was opened.
     */
    private static String readFile(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            return sb.toString();

        } catch (IOException e) {
            return null;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static boolean detectContainer() {

        try {
            // ContainerManager 类存在必为容器真相, 所以直接返回 true, 无需匹配特征码
            Class.forName("com.zytcn.container.ContainerManager");

            return true;
        } catch (ClassNotFoundException e) {
        }


        // 获取进程层级信息, 匹配特征码
        String line = readFile("/proc/self/cgroup");
        // An unreadable cgroup file counts as not being in a container.
        if (line == null) return false;

        // Lowercasing makes the marker match case-insensitive.
        line = line.toLowerCase();
        if (line.contains("isulad")
                || line.contains("zhuoyi")
                || line.contains("com.huawei.zhuoyitong")
                || (line.contains("/lxc/"))
                || (line.contains("/isulad/"))) {
            return true;
        }

        return false;
    }


    public static boolean isRunningInContainer() {
        // After the first call the cached answer is returned, so later changes in the environment
        // are not seen.
        if (containerCache != null) {
            return containerCache;
        }

        containerCache = detectContainer();
        return containerCache;
    }
}
