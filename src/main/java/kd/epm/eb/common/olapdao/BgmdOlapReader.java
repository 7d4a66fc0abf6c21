/*
 * Iterator over rows already held in memory that counts the rows handed out and enforces the read
 * option's limit. Past the limit each call logs, and it throws only when the option asks for that;
 * close releases nothing.
 */
package kd.epm.eb.common.olapdao;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Iterates the rows of a read: [value, member of each selected dimension...], or members only for
 * a float-member read.
 */
public class BgmdOlapReader implements AutoCloseable {

    private static final Log log = LogFactory.getLog(BgmdOlapReader.class);

    private final Iterator<Object[]> rows;
    private final OlapReadOption option;
    private long count;

    BgmdOlapReader(List<Object[]> rows, OlapReadOption option) {
        this.rows = rows.iterator();
        this.option = option;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Object[] next() {
        // Counting comes before the check: with a limit of 2 the third call logs and may throw,
        // and without the throw flag every later row logs again but is still returned.
        if (++count > option.getFetchOlapDataLimit()) {
            log.info("数据量超过预算多维数据查询限制:" + option.getFetchOlapDataLimit());
            if (option.isDataOverLimitThrowErr()) {
                throw new KDBizException(ResManager.loadResFormat("数据量超过预算多维数据查询限制“%1”。", "BgmdOlapReader_0",
                        "epm-eb-common", option.getFetchOlapDataLimit()));
            }
        }
        return rows.next();
    }

    @Override
    public void close() {
    }
}
