/*
 * Pending tree node: its index, row range, used-property mask and depth.
 */
package org.drasaria.smalt.image.jxl.internal.modular;

record TreeNode(int pos, int begin, int end, long used, int depth) {
}
