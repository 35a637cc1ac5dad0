/*
 * Serves a text file found under a fixed base directory. Each PATH parameter value adds one more
 * path level, starting from the base. process then checks that the resolved file still lies under
 * the base and streams it through sendText with the configured content type and the file length in
 * bytes.
 */
package org.rallavan.servlet.basic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.exceptions.NotImplementedException;

public class FileResponseProcessor extends InputStreamResponder implements RequestProcessor, RequestPathParameters, ResponseReadyContinuation {
	private final File under;
	private File file;
	private final String contentType;

	public FileResponseProcessor(@Param("under") File under, @Param("type") String contentType) {
		this.under = under;
		this.file = under;
		this.contentType = contentType;
	}
	
	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if (source == ParameterSource.PATH) {
			// Values build up in call order, so segments "a" then "b.txt" give under/a/b.txt;
			// values from other sources are ignored.
			file = new File(file, value);
		}
	}
	
	@Override
	public void process(Responder r) throws IOException {
		if (!isUnderBase(file))
			throw new FileNotFoundException(file.getPath());
		sendText(r, new FileReader(file), contentType, file.length());
	}

	private boolean isUnderBase(File f) throws IOException {
		// Canonical forms resolve ".." and symbolic links first, and Path.startsWith matches whole
		// name elements, so neither under/../x nor a sibling such as data2 beside data counts as
		// inside.
		File root = new File(under, "").getCanonicalFile();
		return f.getCanonicalFile().toPath().startsWith(root.toPath());
	}

	public void hasSegment(String segment) {
		throw new NotImplementedException();
	}

	public void integerValue(String name, int value, ParameterSource source) {
		throw new NotImplementedException();
	}

	public void doubleValue(String name, double value, ParameterSource source) {
		throw new NotImplementedException();
	}
}
