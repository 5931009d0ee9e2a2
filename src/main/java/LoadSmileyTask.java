/**
 * A LoadImageTask named "LoadSmileyTask" whose flushOutput flushes standard output.
 */
public final class LoadSmileyTask extends LoadImageTask
{
   public LoadSmileyTask(MojoWorld world, IconLoadTask callback)
   {
      super(world, callback);
   }

   public final void flushOutput()
   {
      System.out.flush();
   }
   
   public final String getName()
   {
      return "LoadSmileyTask";
   }
}
