/*
 * Class loader that, during construction, reads a whole class file from the given stream and
 * defines it under the fixed name com.valbevan.fusionreactor.jdbc.DriverHelper. It then closes the
 * stream whether or not that succeeded. Any read or define error is printed and leaves the class
 * null, which getImposter then returns.
 */
package com.valbevan.fusionreactor.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

class InjectingClassloader extends URLClassLoader{
    
    ClassLoader parent;
    InputStream helperInput;
    Class imposter;
    
    public InjectingClassloader(URL[] urls, ClassLoader parent, InputStream imposterInput) {
        super(urls, parent);
        this.parent=parent;
		helperInput=imposterInput;
		try{
        loadImposter();
		}finally{
			try {
				imposterInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
    public Class getImposter(){
        return imposter;
    }
    
    private void loadImposter() {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		byte[] data = new byte[16384];

		int nRead;
		try {
			while ((nRead = helperInput.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();

			imposter = this.defineClass("com.valbevan.fusionreactor.jdbc.DriverHelper",
					buffer.toByteArray(), 0, buffer.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
