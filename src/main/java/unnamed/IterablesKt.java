package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IterablesKt extends bd {

   @a10
   public static final <T> Iterable<T> asIterable(final fu<? extends Iterator<? extends T>> iterator) {
      l20.p(iterator, "iterator");
      final class IteratorIterable implements Iterable<T>, o40 {
         @Override
         public Iterator<T> iterator() {
            return (Iterator)iterator.invoke();
         }
      }
      return new IteratorIterable();
   }

   @rn0
   public static <T> int countOrDefault(@qd0 Iterable<? extends T> $this$countOrDefault, int defaultValue) {
      l20.p($this$countOrDefault, "<this>");
      return $this$countOrDefault instanceof Collection ? ((Collection)$this$countOrDefault).size() : defaultValue;
   }

   @fe0
   @rn0
   public static final <T> Integer countOrNull(@qd0 Iterable<? extends T> $this$countOrNull) {
      l20.p($this$countOrNull, "<this>");
      return $this$countOrNull instanceof Collection ? ((Collection)$this$countOrNull).size() : null;
   }


   @qd0
   public static final <T> List<T> flatten(@qd0 Iterable<? extends Iterable<? extends T>> $this$flatten) {
      l20.p($this$flatten, "<this>");
      Collection destination = new ArrayList();

      for (Iterable<? extends T> element : $this$flatten) {
         gd.r0(destination, element);
      }

      return (List)destination;
   }

   @qd0
   public static final <T, R> dg0<List<T>, List<R>> unzip(@qd0 Iterable<? extends dg0<? extends T, ? extends R>> $this$unzip) {
      l20.p($this$unzip, "<this>");
      // 10 is only a capacity hint for iterables of unknown size. Both lists keep the input order.
      int capacity$iv = countOrDefault($this$unzip, 10);
      ArrayList<T> listT = new ArrayList<>(capacity$iv);
      ArrayList<R> listR = new ArrayList<>(capacity$iv);
      Iterator<? extends dg0<? extends T, ? extends R>> iterator = $this$unzip.iterator();

      while(iterator.hasNext()) {
         dg0<? extends T, ? extends R> pair = iterator.next();
         listT.add(pair.e());
         listR.add(pair.f());
      }

      return b31.a(listT, listR);
   }
}
