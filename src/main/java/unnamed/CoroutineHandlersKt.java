package unnamed;

public final class CoroutineHandlersKt {
   @qd0
   public static final qu<Throwable, b61> toHandler(@qd0 aa $this$toHandler) {
      return $this$toHandler;
   }

   @qd0
   public static final qu<Throwable, b61> toHandler(@qd0 af $this$toHandler) {
      return $this$toHandler;
   }

   public static final void invokeHandler(@qd0 qu<? super Throwable,b61> $this$invokeHandler, @fe0 Throwable cause) {
      $this$invokeHandler.invoke(cause);
   }
}
