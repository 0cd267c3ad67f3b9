package com.lorlavio.android.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Counselor note about a patient. The date is parsed once in the constructor.
 */
public class NotesModel {
    private String text, id, subjectId, counselorId;
    private PatientModel subject;
    private Date date;

    public NotesModel(String text, PatientModel subject, String id, String subjectId, String counselorId,
                      String date) {
        this.text = text;
        this.subject = subject;
        this.id = id;
        this.subjectId = subjectId;
        this.counselorId = counselorId;
        try {
            // Expects a literal trailing 'Z'. Because it is quoted, it is not read as a zone, so
            // the formatter is set to UTC, which that 'Z' stands for. A parse failure is logged and
            // leaves date null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.date = sdf.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getText() {
        return text;
    }

    public PatientModel getSubject() {
        return subject;
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getDateFormatted() {
        // US English month name, day and four-digit year, with no commas.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d yyyy", Locale.US);
        return sdf.format(date);
    }
}
