package com.pelrelio.parent.audit;

import com.google.gson.annotations.Expose;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataCall implements Parcelable, Comparable<DataCall> {

    @Expose
    private String nombre;
    @Expose
    private String numero;
    @Expose
    private String fecha;
    @Expose
    private String hora;
    @Expose
    private int tipoLlam;
    @Expose
    private String duracion;
    @Expose
    private int imgLogo;
    @Expose
    private int accion;


    public DataCall(String nombre, String numero, String fecha, String hora, int tipoLlam, String duracion, int imgLogo, int accion) {
        this.setNombre(nombre);
        this.setNumero(numero);
        this.setFecha(fecha);
        this.setHora(hora);
        this.setTipoLlam(tipoLlam);
        this.setDuracion(duracion);
        this.setImgLogo(imgLogo);
        this.setAccion(accion);
    }

    public int getAccion() {
        return accion;
    }

    /**
     * Turns dd-MM-yyyy and HH:mm:ss into yyyyMMddHHmmss, for example 05-03-2021 and 14:07:09 give
     * 20210305140709; shorter strings throw StringIndexOutOfBoundsException.
     */
    public String getDateAsString() {
        return String.format("%s%s%s%s%s%s",
                getFecha().substring(6, 10),
                getFecha().substring(3, 5),
                getFecha().substring(0, 2),
                getHora().substring(0, 2),
                getHora().substring(3, 5),
                getHora().substring(6, 8)
                );
    }

    public String getDuracion() {
        return duracion;
    }

    public String getFecha() {
        return fecha;
    }

    public String getHora() {
        return hora;
    }

    public int getImgLogo() {
        return imgLogo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNumero() {
        return numero;
    }

    public int getTipoLlam() {
        return tipoLlam;
    }

    public void setAccion(int accion) {
        this.accion = accion;
    }

    public void setDuracion(String duracion) {
        this.duracion = duracion;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public void setImgLogo(int imgLogo) {
        this.imgLogo = imgLogo;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setTipoLlam(int tipoLlam) {
        this.tipoLlam = tipoLlam;
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * The write order here defines the parcel format read by DataCall(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getNombre());
        dest.writeString(this.getNumero());
        dest.writeString(this.getFecha());
        dest.writeString(this.getHora());
        dest.writeInt(this.getTipoLlam());
        dest.writeString(this.getDuracion());
        dest.writeInt(this.getImgLogo());
        dest.writeInt(this.getAccion());
    }

    public static final Creator<DataCall> CREATOR = new Creator<DataCall>() {
        @Override
        public DataCall createFromParcel(Parcel in) {
            return new DataCall(in);
        }
        @Override
        public DataCall[] newArray(int size) {
            return new DataCall[size];
        }
    };


    /**
     * Orders calls chronologically by turning both dates into sortable yyyyMMddHHmmss strings.
     */
    @Override
    public int compareTo(DataCall o) {
        String stringDateIni = getFecha() + " - " + getHora();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
        Date mDate = new Date();
        try {
            // If parsing fails, the current time is used, so an unparsable call sorts as if it
            // happened now.
            mDate = format.parse(stringDateIni);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String date1String = new SimpleDateFormat("yyyyMMddHHmmss").format(mDate);

        String stringDateFin = o.getFecha() + " - " + o.getHora();
        Date mDate2 = new Date();
        try {
            mDate2 = format.parse(stringDateFin);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String date2String = new SimpleDateFormat("yyyyMMddHHmmss").format(mDate2);

        return date1String.compareTo(date2String);
    }

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    protected DataCall(Parcel in) {
        nombre = in.readString();
        numero = in.readString();
        fecha = in.readString();
        hora = in.readString();
        tipoLlam = in.readInt();
        duracion = in.readString();
        imgLogo = in.readInt();
        accion = in.readInt();
    }

}
