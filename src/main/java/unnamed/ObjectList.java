package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ObjectList implements Collection {
   public Vector items;

   public ObjectList() {
      this.items = new Vector();
   }
   public ObjectList(int size) {
      this.items = new Vector(size);
   }

   /**
    * Strings are wrapped in double quotes and other elements use their own toString, e.g. ["a",3].
    */
   public final String toString() {
      Enumeration itemsEnum = this.items.elements();
      StringBuffer sb = new StringBuffer();
      sb.append("[");
      while (itemsEnum.hasMoreElements()) {
         Object obj = itemsEnum.nextElement();
         if (obj instanceof String) {
            sb.append("\"");
            sb.append(obj);
            sb.append("\"");
         } else {
            sb.append(obj);
         }
         if (itemsEnum.hasMoreElements())
            sb.append(",");
      }
      sb.append("]");
      return sb.toString();
   }

   public final int size() {
      return this.items.size();
   }
   public final boolean isEmpty() {
      return this.items.isEmpty();
   }
   public final boolean contains(Object o) {
      return this.items.contains(o);
   }
   public final ObjectIterator iterator() {
      return new EnumerationIterator(this.items.elements());
   }
   public final Object[] toArray() {
      Object[] result = new Object[this.items.size()];
      int i = 0;
      Enumeration e = this.items.elements();
      while (e.hasMoreElements()) {
         result[i++] = e.nextElement();
      }
      return result;
   }
   /**
    * Appends even when o is already present, so duplicates accumulate; the result is true only if
    * o was there before the call.
    */
   public final boolean add(Object o) {
      boolean result = this.items.contains(o);
      this.items.addElement(o);
      return result;
   }
   public final boolean remove(Object o) {
      return this.items.removeElement(o);
   }
   /**
    * Setting the size to 0 drops every element but keeps the Vector's capacity.
    */
   public final void clear() {
      this.items.setSize(0);
   }

   public final Object get(int index) {
      return this.items.elementAt(index);
   }
   /**
    * Returns the element that was replaced; a bad index throws ArrayIndexOutOfBoundsException from
    * the Vector.
    */
   public final Object set(int index, Object element) {
      Object result = this.items.elementAt(index);
      this.items.setElementAt(element, index);
      return result;
   }
   public final void insert(int index, Object element) {
      this.items.insertElementAt(element, index);
   }
   public final Object removeAt(int index) {
      Object element = this.items.elementAt(index);
      this.items.removeElementAt(index);
      return element;
   }

   public final ObjectList copyPrefix(int from, int to) {
      ObjectList newList = new ObjectList(26);
      for (int i = from; i < to; i++) {
         newList.add(this.items.elementAt(i));
      }
      return newList;
   }
}
