package org.rallavan.server.tda;

import java.io.ByteArrayOutputStream;

/**
 * Gathers byte chunks and passes on one string when it gets the null end marker.
 */
public class StringAssembler implements BytesPresenter {
	private final StringPresenter h;
	// Bytes are kept until the end, since a character may be split between two chunks.
	private final ByteArrayOutputStream sb = new ByteArrayOutputStream();

	public StringAssembler(StringPresenter h) {
		this.h = h;
	}

	@Override
	public void present(byte[] bs) throws Exception {
		if (bs == null)
		{
			// An empty result is reported as null, the same as no data.
			if (sb.size() == 0)
				h.present(null);
			else
				h.present(sb.toString());
		}
		else
			sb.write(bs);
	}

}
