package com.soldanor.http.chunked;

/**
 * Body bytes after content decoding: {@code bytes[offset .. offset+length)}.
 */
record DecodedChunk(ChunkedBodyReader reader, byte[] bytes, int offset, int length) {
}
