/*
 * Holds mutable counters, a 16-int block buffer and an 8-int H array that reset zeroes in place.
 */
package cn.com.cydanex.ia.message.encrypt;

import java.util.Arrays;

class LSW_CTX
{
  int[] Numblocks = new int[2];
  int Numbytes;
  int Tailbits;
  int[] Mblock = new int[16];
  int Hashblock;
  int[] H = new int[8];

  public void reset() {
    this.Tailbits = (this.Numbytes = this.Hashblock = 0);
    Arrays.fill(this.Numblocks, 0);
    Arrays.fill(this.Mblock, 0);
    Arrays.fill(this.H, 0);
  }
}
