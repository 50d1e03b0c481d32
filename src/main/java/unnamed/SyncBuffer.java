/*
 * Stores a DigestRandom root and a capacity fixed at 16.
 */
package unnamed;

public final class SyncBuffer
{
  
  
  public SyncBuffer(DigestRandom root,final int var_ItemSize)
  {
    m_Root = root;
    m_Capacity = 16;
  }
  
  private DigestRandom m_Root;
  private int m_Capacity;
  
}
