package com.pelrelio.parent.audit;

import com.google.gson.annotations.Expose;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DataFilterHistory implements Comparable<DataFilterHistory>, Parcelable {

    @Expose
    private String key;
    @Expose
    private int tipoFiltro;
    @Expose
    private String url;
    @Expose
    private String valbloq;
    @Expose
    private String fechaInicio;
    @Expose
    private String fechaFin;
    @Expose
    private String ip;
    @Expose
    private long duracion;
    @Expose
    private int imgLogo;
    @Expose
    private int accion;

    public DataFilterHistory(
            String key,
            String fechaInicio,
            String fechaFin,
            String url) {
        this.setKey(key);
        this.setTipoFiltro(0);
        this.setUrl(url);
        this.setValbloq("");
        this.setFechaInicio(fechaInicio);
        this.setFechaFin(fechaFin);
        this.setIp("");
        Date ini = parseDate(fechaInicio);
        Date fin = parseDate(fechaFin);
        // Duration is end minus start in seconds, e.g. 20210305140000 to 20210305140130 gives 90.
        // If either date fails to parse, the duration is 0.
        long durac = (ini != null && fin != null) ? fin.getTime() - ini.getTime() : 0;
        durac /= 1000;
        this.setDuracion((int) durac);
        this.setImgLogo(0);
        this.setAccion(2);
    }

    /**
     * Dates are yyyyMMddHHmmss in UTC; returns null when the value cannot be parsed.
     */
    private Date parseDate(String value) {
        Date date = null;
        DateFormat df;
        df = new SimpleDateFormat("yyyyMMddHHmmss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = new Date();
        try {
            date = df.parse(value);
        }
        catch(ParseException pe) {
            date = null;
        }
        return date;
    }

    public DataFilterHistory(
            String key,
             int tipoFiltro,
             String url,
             String valbloq,
             String fechaInicio,
             String fechaFin,
             String ip,
             int duracion,
             int imgLogo,
             int accion
    ) {

        this.setKey(key);
        this.setTipoFiltro(tipoFiltro);
        this.setUrl(url);
        this.setValbloq(valbloq);
        this.setFechaInicio(fechaInicio);
        this.setFechaFin(fechaFin);
        this.setIp(ip);
        this.setDuracion(duracion);
        this.setImgLogo(imgLogo);
        this.setAccion(accion);
    }

    public int getAccion() {
        return accion;
    }

    public String getDateAsString() {
        return getFechaFin();
    }

    public String getDateIniAsString() {
        return getFechaInicio();
    }

    public long getDuracion() {
        return duracion;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public int getImgLogo() {
        return imgLogo;
    }

    public String getIp() {
        return ip;
    }

    public String getKey() {
        return key;
    }

    /**
     * Splits seconds into h/min/s, e.g. 3725 gives "1 h 2 min 5 s"; a zero duration gives "0 s".
     */
    public String getShowDuration() {
        String result = "";
        if (duracion != 0) {
            int value = (int) duracion;

            int seconds = value % 60;
            value /= 60;
            int minutes = value % 60;
            int hours = value / 60;

            if (hours > 0)
                result = String.format("%s h %s min %s s", hours, minutes, seconds);
            else {
                if (minutes > 0)
                    result = String.format("%s min %s s", minutes, seconds);
                else
                    result = String.format("%s s", seconds);
            }
        }
        else result = String.format("%s s", duracion);

        return result;
    }

    public String getShowStartDate(Context context) {
        // Falls back to the end date when no start date is stored; an unparsable date makes
        // getTime throw NullPointerException.
        String date = (fechaInicio.equals("")) ? fechaFin : fechaInicio;
        long time = parseDate(date).getTime();
        String result =
                DateUtils.getRelativeTimeSpanString(
                        time,
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS).toString();
        return result;
    }

    public int getTipoFiltro() {
        return tipoFiltro;
    }

    public String getUrl() {
        return url;
    }

    public String getValbloq() {
        return valbloq;
    }

    public void setAccion(int accion) {
        this.accion = accion;
    }

    public void setDuracion(long duracion) {
        this.duracion = duracion;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public void setFechaInicio(String fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public void setImgLogo(int imgLogo) {
        this.imgLogo = imgLogo;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTipoFiltro(int tipoFiltro) {
        this.tipoFiltro = tipoFiltro;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValbloq(String valbloq) {
        this.valbloq = valbloq;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.getKey());
        dest.writeInt(this.getTipoFiltro());
        dest.writeString(this.getUrl());
        dest.writeString(this.getValbloq());
        dest.writeString(this.getFechaInicio());
        dest.writeString(this.getFechaFin());
        dest.writeString(this.getIp());
        dest.writeLong(this.getDuracion());
        dest.writeInt(this.getImgLogo());
        dest.writeInt(this.getAccion());
    }

    public static final Creator<DataFilterHistory> CREATOR = new Creator<DataFilterHistory>() {
        @Override
        public DataFilterHistory createFromParcel(Parcel in) {
            return new DataFilterHistory(in);
        }

        @Override
        public DataFilterHistory[] newArray(int size) {
            return new DataFilterHistory[size];
        }
    };

    /**
     * Compares raw yyyyMMddHHmmss strings, which sort chronologically only when both have the same
     * fixed width; the end date stands in for a missing start date.
     */
    @Override
    public int compareTo(DataFilterHistory o) {

        String date1 = fechaInicio.equals("") ? fechaFin : fechaInicio;
        String date2 = o.fechaInicio.equals("") ? o.fechaFin : o.fechaInicio;

        return date1.compareTo(date2);

    }

    /**
     * Fields must be read in the order writeToParcel writes them, with duracion as a long.
     */
    protected DataFilterHistory(Parcel in) {
        key = in.readString();
        tipoFiltro = in.readInt();
        url = in.readString();
        valbloq = in.readString();
        fechaInicio = in.readString();
        fechaFin = in.readString();
        ip = in.readString();
        duracion = in.readLong();
        imgLogo = in.readInt();
        accion = in.readInt();
    }

}
