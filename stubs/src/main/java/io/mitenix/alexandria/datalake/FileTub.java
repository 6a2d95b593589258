// Stand-in for the alexandria framework's FileTub: a tub kept as a file.
package io.mitenix.alexandria.datalake;

import java.io.File;

public interface FileTub {

	File file();
}
