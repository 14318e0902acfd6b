package com.selmezo.security.mime;

import com.selmezo.security.exception.MimeContentException;
import com.selmezo.security.exception.MimeHeaderException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

public class MimeParser {


    private MimeBodyPart mimeBodyPart = null;
    private InternetHeaders mimeHeaders = null;
    private byte[] msgContent = null;

    /**
     * Public constructor.
     *
     */
    public MimeParser() {
        mimeHeaders = new InternetHeaders();
    }


    /**
     * Parses and decodes an incoming MIME message, returning its
     * message body.
     *
     * @param msg The MIME message
     * @return The message body
     *
     * @exception MimeContentException
     *
     */
    public byte[] decode(byte[] msg) throws MimeContentException {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(msg);
            mimeBodyPart = new MimeBodyPart(byteStream);
        } catch (MessagingException ex) {
            throw new MimeContentException(ex.getMessage());
        }
        try {

            msgContent = read(mimeBodyPart.getInputStream());
        } catch (MessagingException mex) {
            throw new MimeContentException("error reading MIME message content");
        } catch (IOException ex) {
            throw new MimeContentException("error reading MIME message content");
        }
        return msgContent;
    }

    /**
     * Reads content from InputStream.
     *
     * @param in The InputStream
     * @return The content after read
     *
     * @exception MimeContentException, IOException
     *
     */
    public byte[] read(InputStream in) throws IOException, MimeContentException {
        BufferedInputStream input = new BufferedInputStream(in);
        byte[] msgContent = input.readAllBytes();
        byte[] tmpArray = new byte[1];
        int length = input.read(tmpArray, 0, 1);
        if (length != -1) {
            throw new MimeContentException("error reading MIME message content");
        }
        return msgContent;
    }

    /**
     * Formats a byte array as a logical MIME message body part and returns the
     * encoding of it.
     *
     * @param msg The message body
     * @return The MIME body part formatted message
     *
     * @exception MimeContentException
     *
     */
    public byte[] encode(byte[] msg) throws MimeContentException {
        byte[] encData;
        try {
            mimeBodyPart = new MimeBodyPart(mimeHeaders, msg);
        } catch (MessagingException ex) {
            throw new MimeContentException(ex.getMessage());
        }
        try {

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            mimeBodyPart.writeTo(byteStream);
            encData = byteStream.toByteArray();
        } catch (MessagingException mex) {
            throw new MimeContentException("error reading MIME message content");
        } catch (IOException ex) {
            throw new MimeContentException("error reading MIME message content");
        }
        return encData;
    }

    /**
     * Obtains a MIME message header value.
     *
     * @param name The name of the MIME header
     * @return The String value of the requested MIME header or null if not found
     *
     * @exception MimeHeaderException
     *
     */
    public String getHeader(String name) throws MimeHeaderException {
        String header[] = null;
        if (mimeBodyPart != null) {
            try {
                header = mimeBodyPart.getHeader(name);
                if (header == null) {
                    return null;
                }
                return header[0];
            } catch (MessagingException mex) {
                throw new MimeHeaderException("mime header value, " + name + "not found in message");
            }
        } else {
            return null;
        }
    }

    /**
     * Sets a MIME message header name value pair.
     *
     * @param name The name of the MIME header
     * @param value The String value of the requested MIME header
     *
     */
    public void setHeader(String name, String value) {
        mimeHeaders.setHeader(name, value);
    }

    /**
     * Clears the stored MIME message headers.
     *
     */
    public void clearHeaders() {
        mimeHeaders = new InternetHeaders();
    }

    /**
     * Returns the message content.
     *
     * @return The message content from a previous decode() call
     *
     */
    public byte[] getContent() {
        return msgContent;
    }

}
