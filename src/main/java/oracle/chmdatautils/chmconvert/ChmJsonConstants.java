/*
 * Holds the ordered column-name arrays for a converted CHM sample: the machine summary row, and
 * the per-CPU, process-aggregate, disk, NIC and process rows.
 */
package oracle.chmdatautils.chmconvert;

/**
 * Column names of the converted CHM sample; they match the metric_ids of the metadata written by
 * ChmJsonConvert.chmMetaDump.
 */
public class ChmJsonConstants {

    /**
     * Order matters here. SUMMARY_HEADERS_OLD refers to this same array object, so an old-format
     * key always sits at the same index as its new name. Editing, adding or moving an entry
     * changes both tables at once.
     */
    public static final String[] SUMMARY_HEADERS_NEW = {"pCpus", "cores", "vCpus", "cpuHT", "osName",
            "chipName", "usage", "system", "user", "nice", "ioWait", "steal", "cpuQ", "freeMem", "totalMem",
            "shMem", "bufferAndCache", "buffer", "cache", "pgCache", "slabReclaim", "avblMem", "swapFree",
            "swapTotal", "hugePageTotal", "hugePageFree", "hugePageSize", "ioR", "ioW", "numIOs", "swpIn",
            "swpOut", "pgIn", "pgOut", "rxTotal", "txTotal", "procs", "procsOnCpu", "procsBlocked", "rtProcs",
            "rtProcsOnCpu", "fds", "sysFdLimit", "DISKS", "nfs", "NICS", "loadAvg1", "loadAvg5", "loadAvg15",
            "nicErrs"};

    /**
     * Key of each SUMMARY_HEADERS_NEW entry in an old-format summary, position by position.
     */
    public static final String[] SUMMARY_HEADERS_OLD = SUMMARY_HEADERS_NEW;

    /**
     * Columns of each per-CPU row; cpuId names the CPU and the rest are its usage figures.
     */
    public static final String[] CPU_NEW = {"cpuId", "system", "user", "nice", "usage", "ioWait", "steal"};

    /**
     * Columns of each row that aggregates processes by category.
     */
    public static final String[] PROC_AGG_NEW = {"category", "cpu", "rss", "shMem", "thrds", "fds",
            "processes", "sid"};

    /**
     * Columns of each per-disk row.
     */
    public static final String[] DISK_NEW = {"name", "ioR", "ioW", "qLen", "aWait", "type"};

    /**
     * Columns of each per-NIC row; type and mtu come after all the counters.
     */
    public static final String[] NIC_NEW = {"name", "rx", "tx", "total", "err", "rxPkt", "txPkt", "rxErr",
            "txErr", "rxDscrd", "txDscrd", "rxUnicast", "rxNonUnicast", "type", "mtu"};

    /**
     * Columns of each per-process row.
     */
    public static final String[] PROC_NEW = {"name", "pid", "pPid", "tid", "cumulativeCpu", "cpu", "sys",
            "user", "rss", "shMem", "fds", "thrds", "pri", "nice", "state", "class"};
}
