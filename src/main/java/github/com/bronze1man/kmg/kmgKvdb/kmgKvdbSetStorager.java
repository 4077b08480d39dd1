package github.com.bronze1man.kmg.kmgKvdb;

import com.kmgAndroid.kmgKvdb;

// Registers the Android-side kmgKvdb as the cache storage used by the Go side.
public class kmgKvdbSetStorager {
   public static void Init(){
       // The anonymous Stub is handed to Go, which calls Get and Set back through Stub.call.
       AndroidGenerated__GoMobileRpc.SetStorager(new AndroidGenerated__GoMobileRpc.CacheStorager.Stub() {
           @Override
           public String Get(String key) throws Exception {
               // Values are read back as String and stored unchanged, so the JSON text is passed
               // through as is.
               return kmgKvdb.Get(key,String.class );
           }

           @Override
           public void Set(String key, String jsonStr) throws Exception {
               kmgKvdb.Set(key , jsonStr);
           }
       });
   }
}
