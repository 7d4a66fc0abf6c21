// Stand-in for the MDX engine's parsed expression node (kd.epm.eb.algo.olap.mdx.Exp).
package kd.epm.eb.algo.olap.mdx;

public interface Exp {
}
